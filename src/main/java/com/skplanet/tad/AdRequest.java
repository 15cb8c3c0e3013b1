package com.skplanet.tad;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 <p> This type provides for the customization of an ad request.</p>
 */
public class AdRequest {

    private Gender gender = null;
    private Date birthday = null;
    private Set<String> keywords = null;
    /**
     * -1 means the age was not set.
     */
    private int age = -1;

    /**
     * Sets the attribute that indicate 'gender' information.
     *
     * @param aGender {@link Gender} This is the value that indicates his/her gender.
     */
    public void setGender(Gender aGender) {
        gender = aGender;
    }

    /**
     * Gets the gender set for the ad request.
     *
     * @return The gender
     */
    public Gender getGender() {
        return gender;
    }

    /**
     * Sets the attribute that indicate 'birthday' information.
     *
     * @param aBirthday {@link Date}for the user, this specifies the user's birth date.
     */
    public void setBirthday(Date aBirthday) {
        // A copy is stored, so later changes to the caller's Date do not change the request.
        if (aBirthday != null) {
            birthday = new Date(aBirthday.getTime());
        } else {
            birthday = null;
        }
    }

    /**
     * Sets the attribute that indicate 'birthday' information.
     *
     * @param aBirthday {@link Calendar} For the user, this specifies the user's birth date.
     */
    public void setBirthday(Calendar aBirthday) {
        if (aBirthday == null)
            birthday = null;
        else
            setBirthday(aBirthday.getTime());
    }

    /**
     * Gets the birthday set for the ad request.
     *
     * @return The birthday
     */
    public Date getBirthday() {
        if (birthday == null)
            return null;
        else
            return (Date) birthday.clone();
    }

    /**
     * Sets a set of contextual keywords to be used by the ad server. The ad server uses this
     * information to deliver the most relevant advertisements.
     *
     * @param aKeywords A set of contextual keywords.
     */
    public void setKeywords(Set<String> aKeywords) {
        // A copy is kept, so later add calls leave the caller's set alone.
        keywords = aKeywords == null ? null : new HashSet<String>(aKeywords);
    }

    /**
     * Adds a contextual keyword to be used by the ad server. The ad server uses this
     * information to deliver the most relevant advertisements.
     *
     * @param aKeyword A contextual keyword
     */
    public void addKeyword(String aKeyword) {
        if (keywords == null)
            keywords = new HashSet<String>();

        keywords.add(aKeyword);
    }

    /**
     * Adds a set of contextual keywords to be used by the ad server. The ad server uses this
     * information to deliver the most relevant advertisements.
     *
     * @param aKeywords A set of contextual keywords.
     */
    public void addKeywords(Set<String> aKeywords) {
        if (keywords == null)
            keywords = new HashSet<String>();

        // A null argument throws NullPointerException, even after the set has been created.
        keywords.addAll(aKeywords);
    }

    /**
     * Gets a set of contextual keywords
     *
     * @return A set of contextual keywords
     */
    public Set<String> getKeywords() {
        if (keywords == null)
            return null;
        else
            return Collections.unmodifiableSet(keywords);
    }

    /**
     * Sets the attribute that indicate 'age' information.
     *
     * @param aAge An age in years. For the user, this specifies the user's age.
     */
    public void setAge(int aAge) {
        age = aAge;
    }

    /**
     * Gets the age set for the ad request.
     *
     * @return An age in years
     */
    public int getAge() {
        return age;
    }

    public enum ErrorCode {
        /**
         * Ad server return 'No Fill'. No suitable ad found.
         */
        NO_FILL,

        /**
         * Invalid ad request
         */
        INVALID_REQUEST,

        /**
         * This ad request was not success due to network.
         */
        NETWORK_ERROR,

        /**
         * Internal error in library
         */
        INTERNAL_ERROR
    }

    /**
     * Gender definitions. This is an enumeration used to establish a user's gender.
     *
     * @see #setGender(Gender)
     */
    public enum Gender {
        /**
         * Use this value to elide the gender.
         */
        UNKNOWN,

        /**
         * Male
         */
        MALE,

        /**
         * Female
         */
        FEMALE
    }
}
