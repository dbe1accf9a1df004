/*
 * Holds one per-login settings row as mutable fields: the login's subscriberId, an integer type,
 * an optional system id, and microphone and speaker volumes. SubscriberConfigDao reads and writes
 * these fields. subscriberSystemId is the only value that may stay null when saved. subscriberId
 * must be set and must differ from the subscriberId of every other saved row.
 */
package com.ralsaren.android.core.database;

/**
 * Subscriber config entity: the settings kept per login (SUBSCRIBER_ID); its row id tags the text messages of that login.
 */
public class SubscriberConfig {
    /**
     * Null until the row is inserted, when the DAO writes the SQLite row id here.
     */
    private Long id;
    private String subscriberId;
    private int subscriberType;
    private String subscriberSystemId;
    /**
     * The volumes are plain ints with no range check here, and the no-argument constructor leaves
     * them at 0.
     */
    private int microphoneVolume;
    private int speakerVolume;

    public SubscriberConfig() {
    }

    public SubscriberConfig(Long id) {
        this.id = id;
    }

    public SubscriberConfig(Long id, String subscriberId, int subscriberType, String subscriberSystemId, int microphoneVolume, int speakerVolume) {
        this.id = id;
        this.subscriberId = subscriberId;
        this.subscriberType = subscriberType;
        this.subscriberSystemId = subscriberSystemId;
        this.microphoneVolume = microphoneVolume;
        this.speakerVolume = speakerVolume;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public int getSubscriberType() {
        return subscriberType;
    }

    public void setSubscriberType(int subscriberType) {
        this.subscriberType = subscriberType;
    }

    public String getSubscriberSystemId() {
        return subscriberSystemId;
    }

    public void setSubscriberSystemId(String subscriberSystemId) {
        this.subscriberSystemId = subscriberSystemId;
    }

    public int getMicrophoneVolume() {
        return microphoneVolume;
    }

    public void setMicrophoneVolume(int microphoneVolume) {
        this.microphoneVolume = microphoneVolume;
    }

    public int getSpeakerVolume() {
        return speakerVolume;
    }

    public void setSpeakerVolume(int speakerVolume) {
        this.speakerVolume = speakerVolume;
    }

}
