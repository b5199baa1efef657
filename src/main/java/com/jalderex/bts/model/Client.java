package com.jalderex.bts.model;

import java.util.Date;

/**
 * A simple subscriber reference used by the application.
 */
public class Client {
    /**
     * The client's given name.
     */
    private String mClientName;
    /**
     * The client's surname.
     */
    private String mClientSurname;
    /**
     * A date representing the last time the client's theme was updated.
     */
    private Date mLastThemeUpdate;
    /**
     * A date representing the last time the client meta-data was updated.
     */
    private Date mLastUpdate;
    /**
     * Text identifying the subscriber.
     */
    private String mSubscriberName;

    /**
     * A simple initializer sets all instance variables.
     *
     * @param clientName      The client's given name.
     * @param clientSurname   The client's family name.
     * @param lastThemeUpdate The time/date of the last theme update.
     * @param lastUpdate      The time/date of the last client meta-data update.
     * @param subscriberName  The subscriber name.
     */
    public Client(String clientName, String clientSurname,
                  Date lastThemeUpdate, Date lastUpdate, String subscriberName) {

        // All fields are stored as given; none is checked for null.
        mClientName = clientName;
        mClientSurname = clientSurname;
        mLastThemeUpdate = lastThemeUpdate;
        mLastUpdate = lastUpdate;
        mSubscriberName = subscriberName;
    }

    /**
     * Returns the client's given name.
     *
     * @return The client's given name.
     */
    public String getClientName() {
        return mClientName;
    }

    /**
     * Returns the client's family name.
     *
     * @return The client's family name.
     */
    public String getClientSurname() {
        return mClientSurname;
    }

    /**
     * Returns the time/date of the last theme update.
     *
     * @return The time/date of the last theme update.
     */
    public Date getLastThemeUpdate() {
        return mLastThemeUpdate;
    }

    /**
     * Returns the time/date of the last client meta-data update.
     *
     * @return The time/date of the last client meta-data update.
     */
    public Date getLastUpdate() {
        return mLastUpdate;
    }

    /**
     * Returns the subscriber's name.
     *
     * @return The subscriber's name.
     */
    public String getSubscriberName() {
        return mSubscriberName;
    }
}
