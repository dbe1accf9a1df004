/*
 * Carries lists of groups, radios, dispatchers and job statuses to register and to unregister, and
 * turns each list into database entities. The private Parcel constructor reads the eight lists
 * after the base fields, in the same order writeToParcel writes them. Each has* method reports
 * whether a list holds anything, and each build* method converts its list element by element
 * through buildDatabaseEntity. The public constructor leaves all eight lists null, and every build
 * method returns an empty list for a null list rather than null.
 */
package com.ralsaren.android.core.extention.message.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralsaren.android.core.database.JobCommand;
import com.ralsaren.android.core.extention.message.BaseMessage;
import com.ralsaren.android.core.extention.message.parameters.AttributeName;
import com.ralsaren.android.core.extention.message.parameters.Dispatcher;
import com.ralsaren.android.core.extention.message.parameters.Group;
import com.ralsaren.android.core.extention.message.parameters.JobStatus;
import com.ralsaren.android.core.extention.message.parameters.Radio;

import java.util.ArrayList;

public final class RegisterChanged extends BaseMessage {

    public static final Parcelable.Creator<RegisterChanged> CREATOR = new Parcelable.Creator<RegisterChanged>() {
        @Override
        public RegisterChanged createFromParcel(Parcel in) {
            return new RegisterChanged(in);
        }

        @Override
        public RegisterChanged[] newArray(int size) {
            return new RegisterChanged[size];
        }
    };

    /**
     * The element types here are the message-parameter classes, not the database classes of the
     * same simple names; the build methods produce those database classes.
     */
    @AttributeName("registerGroup")
    private ArrayList<Group> mRegisterGroups;

    @AttributeName("unregisterGroup")
    private ArrayList<Group> mUnregisterGroups;

    @AttributeName("registerRadio")
    private ArrayList<Radio> mRegisterRadios;

    @AttributeName("unregisterRadio")
    private ArrayList<Radio> mUnregisterRadios;

    @AttributeName("registerDispatcher")
    private ArrayList<Dispatcher> mRegisterDispatchers;

    @AttributeName("unregisterDispatcher")
    private ArrayList<Dispatcher> mUnregisterDispatchers;

    /**
     * Job-status elements convert to JobCommand entities rather than to a class named after them.
     */
    @AttributeName("registerJobStatus")
    private ArrayList<JobStatus> mRegisterJobStatus;

    @AttributeName("unregisterJobStatus")
    private ArrayList<JobStatus> mUnregisterJobStatus;

    public RegisterChanged() {
    }

    /**
     * Every list is read with its element class's loader so the parcelled elements can be rebuilt.
     * The order must match writeToParcel exactly; a swap would put radios into a group list.
     */
    private RegisterChanged(Parcel in) {
        super(in);
        mRegisterGroups = in.readArrayList(Group.class.getClassLoader());
        mUnregisterGroups = in.readArrayList(Group.class.getClassLoader());
        mRegisterRadios = in.readArrayList(Radio.class.getClassLoader());
        mUnregisterRadios = in.readArrayList(Radio.class.getClassLoader());
        mRegisterDispatchers = in.readArrayList(Dispatcher.class.getClassLoader());
        mUnregisterDispatchers = in.readArrayList(Dispatcher.class.getClassLoader());
        mRegisterJobStatus = in.readArrayList(JobStatus.class.getClassLoader());
        mUnregisterJobStatus = in.readArrayList(JobStatus.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Base fields go first, then the eight lists. A null list is written as null and comes
        // back null, so the difference between null and empty survives the round trip.
        super.writeToParcel(parcel, flags);

        parcel.writeList(mRegisterGroups);
        parcel.writeList(mUnregisterGroups);
        parcel.writeList(mRegisterRadios);
        parcel.writeList(mUnregisterRadios);
        parcel.writeList(mRegisterDispatchers);
        parcel.writeList(mUnregisterDispatchers);
        parcel.writeList(mRegisterJobStatus);
        parcel.writeList(mUnregisterJobStatus);
    }

    /**
     * Returns false both for a null list and for an empty one, so callers can skip
     * buildRegisterGroups, which would return an empty list in either case.
     */
    public boolean hasRegisterGroups() {
        return mRegisterGroups != null && !mRegisterGroups.isEmpty();
    }

    /**
     * Maps each group to its database entity in list order, with the list sized up front; for
     * example, three groups give a three-element list. Each element must be non-null, since
     * buildDatabaseEntity is called on it.
     */
    public ArrayList<com.ralsaren.android.core.database.Group> buildRegisterGroups() {
        ArrayList<com.ralsaren.android.core.database.Group> result;
        if (mRegisterGroups != null) {
            result = new ArrayList<>(mRegisterGroups.size());
            for (Group v : mRegisterGroups)
                result.add(v.buildDatabaseEntity());
        } else {
            result = new ArrayList<>(0);
        }
        return result;
    }

    /**
     * Uses the same null-or-empty rule as hasRegisterGroups, applied to the unregister list.
     */
    public boolean hasUnregisterGroups() {
        return mUnregisterGroups != null && !mUnregisterGroups.isEmpty();
    }

    /**
     * Converts the groups to remove in list order. A null list yields a fresh empty list, so the
     * caller always gets a list it may modify.
     */
    public ArrayList<com.ralsaren.android.core.database.Group> buildUnregisterGroups() {
        ArrayList<com.ralsaren.android.core.database.Group> result;
        if (mUnregisterGroups != null) {
            result = new ArrayList<>(mUnregisterGroups.size());
            for (Group v : mUnregisterGroups)
                result.add(v.buildDatabaseEntity());
        } else {
            result = new ArrayList<>(0);
        }
        return result;
    }

    /**
     * True only when at least one radio is to be registered.
     */
    public boolean hasRegisterRadios() {
        return mRegisterRadios != null && !mRegisterRadios.isEmpty();
    }

    /**
     * Converts radios to database entities one for one; a null element would throw when
     * buildDatabaseEntity is called on it.
     */
    public ArrayList<com.ralsaren.android.core.database.Radio> buildRegisterRadios() {
        ArrayList<com.ralsaren.android.core.database.Radio> result;
        if (mRegisterRadios != null) {
            result = new ArrayList<>(mRegisterRadios.size());
            for (Radio v : mRegisterRadios)
                result.add(v.buildDatabaseEntity());
        } else {
            result = new ArrayList<>(0);
        }
        return result;
    }

    /**
     * Null and empty both give false here.
     */
    public boolean hasUnregisterRadios() {
        return mUnregisterRadios != null && !mUnregisterRadios.isEmpty();
    }

    /**
     * Builds the radios to unregister in the order received; a null list gives an empty list of
     * capacity 0.
     */
    public ArrayList<com.ralsaren.android.core.database.Radio> buildUnregisterRadios() {
        ArrayList<com.ralsaren.android.core.database.Radio> result;
        if (mUnregisterRadios != null) {
            result = new ArrayList<>(mUnregisterRadios.size());
            for (Radio v : mUnregisterRadios)
                result.add(v.buildDatabaseEntity());
        } else {
            result = new ArrayList<>(0);
        }
        return result;
    }

    /**
     * Reports whether any dispatcher is listed for registration.
     */
    public boolean hasRegisterDispatchers() {
        return mRegisterDispatchers != null && !mRegisterDispatchers.isEmpty();
    }

    /**
     * Each dispatcher's own buildDatabaseEntity creates the entity. The result list is new on
     * every call, so repeated calls give separate lists.
     */
    public ArrayList<com.ralsaren.android.core.database.Dispatcher> buildRegisterDispatchers() {
        ArrayList<com.ralsaren.android.core.database.Dispatcher> result;
        if (mRegisterDispatchers != null) {
            result = new ArrayList<>(mRegisterDispatchers.size());
            for (Dispatcher v : mRegisterDispatchers)
                result.add(v.buildDatabaseEntity());
        } else {
            result = new ArrayList<>(0);
        }
        return result;
    }

    /**
     * False for null or empty, matching the other has* checks.
     */
    public boolean hasUnregisterDispatchers() {
        return mUnregisterDispatchers != null && !mUnregisterDispatchers.isEmpty();
    }

    /**
     * Converts the dispatchers to remove; a null list gives an empty list.
     */
    public ArrayList<com.ralsaren.android.core.database.Dispatcher> buildUnregisterDispatchers() {
        ArrayList<com.ralsaren.android.core.database.Dispatcher> result;
        if (mUnregisterDispatchers != null) {
            result = new ArrayList<>(mUnregisterDispatchers.size());
            for (Dispatcher v : mUnregisterDispatchers)
                result.add(v.buildDatabaseEntity());
        } else {
            result = new ArrayList<>(0);
        }
        return result;
    }

    /**
     * Turns each job status into a JobCommand. With a null list the result is empty, so no check
     * is needed before iterating it.
     */
    public ArrayList<JobCommand> buildRegisterJobStatus() {
        ArrayList<JobCommand> result;
        if (mRegisterJobStatus != null) {
            result = new ArrayList<>(mRegisterJobStatus.size());
            for (JobStatus v : mRegisterJobStatus)
                result.add(v.buildDatabaseEntity());
        } else {
            result = new ArrayList<>(0);
        }
        return result;
    }

    /**
     * Builds JobCommand entities for the unregister job-status list, keeping its order; a null
     * list gives an empty list.
     */
    public ArrayList<JobCommand> buildUnregisterJobStatus() {
        ArrayList<JobCommand> result;
        if (mUnregisterJobStatus != null) {
            result = new ArrayList<>(mUnregisterJobStatus.size());
            for (JobStatus v : mUnregisterJobStatus)
                result.add(v.buildDatabaseEntity());
        } else {
            result = new ArrayList<>(0);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RegisterChanged)) return false;

        RegisterChanged that = (RegisterChanged) o;

        // Compares all eight lists null-safely in declaration order, ignoring base fields. A null
        // list is not equal to an empty one, and lists holding the same elements in a different
        // order are not equal.
        if (mRegisterGroups != null ? !mRegisterGroups.equals(that.mRegisterGroups) : that.mRegisterGroups != null)
            return false;
        if (mUnregisterGroups != null ? !mUnregisterGroups.equals(that.mUnregisterGroups) : that.mUnregisterGroups != null)
            return false;
        if (mRegisterRadios != null ? !mRegisterRadios.equals(that.mRegisterRadios) : that.mRegisterRadios != null)
            return false;
        if (mUnregisterRadios != null ? !mUnregisterRadios.equals(that.mUnregisterRadios) : that.mUnregisterRadios != null)
            return false;
        if (mRegisterDispatchers != null ? !mRegisterDispatchers.equals(that.mRegisterDispatchers) : that.mRegisterDispatchers != null)
            return false;
        if (mUnregisterDispatchers != null ? !mUnregisterDispatchers.equals(that.mUnregisterDispatchers) : that.mUnregisterDispatchers != null)
            return false;
        if (mRegisterJobStatus != null ? !mRegisterJobStatus.equals(that.mRegisterJobStatus) : that.mRegisterJobStatus != null)
            return false;
        return !(mUnregisterJobStatus != null ? !mUnregisterJobStatus.equals(that.mUnregisterJobStatus) : that.mUnregisterJobStatus != null);
    }

    @Override
    public int hashCode() {
        // Folds the eight list hashes with multiplier 31 in the same order as equals, counting
        // null as 0. For example, all lists null gives 0, and only mUnregisterJobStatus set gives
        // just its hash.
        int result = mRegisterGroups != null ? mRegisterGroups.hashCode() : 0;
        result = 31 * result + (mUnregisterGroups != null ? mUnregisterGroups.hashCode() : 0);
        result = 31 * result + (mRegisterRadios != null ? mRegisterRadios.hashCode() : 0);
        result = 31 * result + (mUnregisterRadios != null ? mUnregisterRadios.hashCode() : 0);
        result = 31 * result + (mRegisterDispatchers != null ? mRegisterDispatchers.hashCode() : 0);
        result = 31 * result + (mUnregisterDispatchers != null ? mUnregisterDispatchers.hashCode() : 0);
        result = 31 * result + (mRegisterJobStatus != null ? mRegisterJobStatus.hashCode() : 0);
        result = 31 * result + (mUnregisterJobStatus != null ? mUnregisterJobStatus.hashCode() : 0);
        return result;
    }
}
