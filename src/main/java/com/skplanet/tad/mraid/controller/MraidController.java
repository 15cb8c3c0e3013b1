package com.skplanet.tad.mraid.controller;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.skplanet.tad.mraid.view.MraidView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * Base of the objects that MraidView gives its page as script interfaces, with the property
 * classes that the page's JSON arguments are read into.
 */
public abstract class MraidController {

    public static class Dimensions {
        public int x;
        public int y;
        public int width;
        public int height;
    }

    /** Expand always fills the screen, so none of the page's expand properties is read. */
    public static class ExpandProperties {
    }

    public static class ResizeProperties {
        public int width;
        public int height;
        public int offsetX;
        public int offsetY;
    }

    public static class OrientationProperties {
        public boolean allowOrientationChange;
        public String forceOrientation;
    }

    /**
     * A Parcelable that writes and reads its public instance fields in the order that
     * Class.getFields() gives them. A subclass gives it a CREATOR and a constructor from a Parcel,
     * and no field initializers, since those would run after the fields are read.
     */
    public static class ReflectedParcelable implements Parcelable {

        public ReflectedParcelable() {
        }

        /**
         * Values are read in the same getFields() order that writeToParcel writes them, so the two
         * must agree or values land in the wrong fields. A value whose type does not fit its field
         * makes field.set throw IllegalArgumentException, which is not caught here.
         */
        protected ReflectedParcelable(Parcel in) {
            try {
                for (Field field : getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.set(this, in.readValue(getClass().getClassLoader()));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            try {
                // Each field goes through Parcel.writeValue, so its type must be one writeValue
                // accepts. Boxed booleans and Strings are.
                for (Field field : getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        out.writeValue(field.get(this));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** How AdActivity plays a video; it reaches AdActivity inside the intent's extras. */
    public static class PlayerProperties extends ReflectedParcelable {
        public boolean autoPlay;
        public boolean showControl;
        public boolean muted;
        public boolean loop;
        public String startStyle;

        public static final Parcelable.Creator<PlayerProperties> CREATOR = new Parcelable.Creator<PlayerProperties>() {
            public PlayerProperties createFromParcel(Parcel in) {
                return new PlayerProperties(in);
            }

            public PlayerProperties[] newArray(int size) {
                return new PlayerProperties[size];
            }
        };

        /**
         * All fields start as false or null until setProperties runs.
         */
        public PlayerProperties() {
        }

        protected PlayerProperties(Parcel in) {
            super(in);
        }

        /** stopStyle is taken for the page's form of the call; playback ends the same way. */
        public void setProperties(boolean autoPlay, boolean showControl, boolean muted, boolean loop, String startStyle, String stopStyle) {
            this.autoPlay = autoPlay;
            this.showControl = showControl;
            this.muted = muted;
            this.loop = loop;
            this.startStyle = startStyle;
        }

        /**
         * Only the exact, case-sensitive string "fullscreen" counts. A null startStyle gives
         * false.
         */
        public boolean isFullScreen() {
            return "fullscreen".equals(startStyle);
        }
    }

    /** The view also sends the creative's events, with its EventParams. */
    protected final MraidView mMraidView;
    protected final Context context;

    public MraidController(MraidView mraidView, Context context) {
        this.mMraidView = mraidView;
        this.context = context;
    }

    public abstract void stopAllListeners();

    /**
     * Makes an instance of the class with its public no-argument constructor and sets each public
     * int, boolean or String field that has a key of the same name in the JSON.
     */
    protected static Object getFromJSON(JSONObject json, Class<?> type) throws Exception {
        // The type needs a public no-argument constructor. Without one, getConstructor throws and
        // the exception reaches the caller.
        Object object = type.getConstructor().newInstance();
        for (Field field : type.getFields()) {
            String name = field.getName();
            if (Modifier.isStatic(field.getModifiers()) || !json.has(name)) {
                continue;
            }
            // Only int, boolean and String fields are handled. Any other field type receives a
            // String from getString, and field.set throws.
            if (field.getType() == int.class) {
                // getInt truncates a number and accepts a numeric string, so 12.7 gives 12. A
                // non-numeric value throws JSONException.
                field.setInt(object, json.getInt(name));
            } else if (field.getType() == boolean.class) {
                // getBoolean also accepts the strings "true" and "false" in any case. Anything
                // else throws.
                field.setBoolean(object, json.getBoolean(name));
            } else {
                field.set(object, json.getString(name));
            }
        }
        return object;
    }
}
