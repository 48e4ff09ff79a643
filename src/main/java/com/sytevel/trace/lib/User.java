/*
 * Holds one immutable snapshot of a user profile in twenty final fields of string, long, double
 * and boolean type. The constructor stores each field once and the getters only return them.
 * equals and hashCode both walk all twenty fields in the same order, so comparison covers follower
 * counts and flags as well as the user id.
 */
package com.sytevel.trace.lib;

final public class User {
    /**
     * Parameters follow the order in which the fields are declared and are stored as given, with
     * no validation. equals and hashCode call methods on each of the eleven String fields, so
     * those arguments are expected to be non-null; a null one makes either method throw
     * NullPointerException.
     */
    public User(
            long user_id,
            String email,
            String first_name,
            String last_name,
            String avatar_url,
            String sport,
            String units,
            String gender,
            boolean me,
            boolean premium,
            double weight,
            long date_of_birth,
            long home_location_id,
            String home_location_title,
            long follower_count,
            long following_count,
            String bio,
            String equipment,
            String invite_code,
            boolean is_followed) {
        this.mUserId = user_id;
        this.mEmail = email;
        this.mFirstName = first_name;
        this.mLastName = last_name;
        this.mAvatarUrl = avatar_url;
        this.mSport = sport;
        this.mUnits = units;
        this.mGender = gender;
        this.mMe = me;
        this.mPremium = premium;
        this.mWeight = weight;
        this.mDateOfBirth = date_of_birth;
        this.mHomeLocationId = home_location_id;
        this.mHomeLocationTitle = home_location_title;
        this.mFollowerCount = follower_count;
        this.mFollowingCount = following_count;
        this.mBio = bio;
        this.mEquipment = equipment;
        this.mInviteCode = invite_code;
        this.mIsFollowed = is_followed;
    }

    final public long getUserId() {
        return mUserId;
    }

    final public String getEmail() {
        return mEmail;
    }

    final public String getFirstName() {
        return mFirstName;
    }

    final public String getLastName() {
        return mLastName;
    }

    final public String getAvatarUrl() {
        return mAvatarUrl;
    }

    final public String getSport() {
        return mSport;
    }

    final public String getUnits() {
        return mUnits;
    }

    final public String getGender() {
        return mGender;
    }

    final public boolean getMe() {
        return mMe;
    }

    final public boolean getPremium() {
        return mPremium;
    }

    final public double getWeight() {
        return mWeight;
    }

    final public long getDateOfBirth() {
        return mDateOfBirth;
    }

    final public long getHomeLocationId() {
        return mHomeLocationId;
    }

    final public String getHomeLocationTitle() {
        return mHomeLocationTitle;
    }

    final public long getFollowerCount() {
        return mFollowerCount;
    }

    final public long getFollowingCount() {
        return mFollowingCount;
    }

    final public String getBio() {
        return mBio;
    }

    final public String getEquipment() {
        return mEquipment;
    }

    final public String getInviteCode() {
        return mInviteCode;
    }

    final public boolean getIsFollowed() {
        return mIsFollowed;
    }

    /**
     * Returns false for null or any non-User, since instanceof is false for both. Otherwise all
     * twenty fields must match: strings by content, numbers and flags with ==. Two snapshots of
     * the same user id are therefore unequal if, say, the follower count moved from 10 to 11 or
     * the follow flag flipped.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof User
            && mUserId == ((User)o).mUserId
            && mEmail.equals(((User)o).mEmail)
            && mFirstName.equals(((User)o).mFirstName)
            && mLastName.equals(((User)o).mLastName)
            && mAvatarUrl.equals(((User)o).mAvatarUrl)
            && mSport.equals(((User)o).mSport)
            && mUnits.equals(((User)o).mUnits)
            && mGender.equals(((User)o).mGender)
            && mMe == ((User)o).mMe
            && mPremium == ((User)o).mPremium
            && mWeight == ((User)o).mWeight
            && mDateOfBirth == ((User)o).mDateOfBirth
            && mHomeLocationId == ((User)o).mHomeLocationId
            && mHomeLocationTitle.equals(((User)o).mHomeLocationTitle)
            && mFollowerCount == ((User)o).mFollowerCount
            && mFollowingCount == ((User)o).mFollowingCount
            && mBio.equals(((User)o).mBio)
            && mEquipment.equals(((User)o).mEquipment)
            && mInviteCode.equals(((User)o).mInviteCode)
            && mIsFollowed == ((User)o).mIsFollowed;
    }

    /**
     * Starts at 17 and, for each field in equals order, multiplies the running value by 31 and
     * adds that field's hash; int overflow wraps silently. Each long is folded to an int by XORing
     * its high and low 32 bits. A user id of 4294967298 is 0x100000002, with high half 1 and low
     * half 2, so it contributes 3. Booleans add 1 or 0.
     */
    @Override
    public int hashCode() {
        int hashCode = 17;
        hashCode = hashCode * 31 + (int) (mUserId ^ (mUserId >>> 32));
        hashCode = hashCode * 31 + mEmail.hashCode();
        hashCode = hashCode * 31 + mFirstName.hashCode();
        hashCode = hashCode * 31 + mLastName.hashCode();
        hashCode = hashCode * 31 + mAvatarUrl.hashCode();
        hashCode = hashCode * 31 + mSport.hashCode();
        hashCode = hashCode * 31 + mUnits.hashCode();
        hashCode = hashCode * 31 + mGender.hashCode();
        hashCode = hashCode * 31 + (mMe ? 1 : 0);
        hashCode = hashCode * 31 + (mPremium ? 1 : 0);
        // The weight's raw IEEE 754 bit pattern from Double.doubleToLongBits is folded like a
        // long, so any change in the stored double changes its contribution.
        hashCode = hashCode * 31 + (int) (Double.doubleToLongBits(mWeight) ^ (Double.doubleToLongBits(mWeight) >>> 32));
        hashCode = hashCode * 31 + (int) (mDateOfBirth ^ (mDateOfBirth >>> 32));
        hashCode = hashCode * 31 + (int) (mHomeLocationId ^ (mHomeLocationId >>> 32));
        hashCode = hashCode * 31 + mHomeLocationTitle.hashCode();
        hashCode = hashCode * 31 + (int) (mFollowerCount ^ (mFollowerCount >>> 32));
        hashCode = hashCode * 31 + (int) (mFollowingCount ^ (mFollowingCount >>> 32));
        hashCode = hashCode * 31 + mBio.hashCode();
        hashCode = hashCode * 31 + mEquipment.hashCode();
        hashCode = hashCode * 31 + mInviteCode.hashCode();
        hashCode = hashCode * 31 + (mIsFollowed ? 1 : 0);
        return hashCode;
    }

    /**
     * Fields are final and package-private. Other code in this package can read them directly, as
     * equals does on the other instance, but nothing can reassign them after the constructor.
     */
    final long mUserId;

    final String mEmail;

    final String mFirstName;

    final String mLastName;

    final String mAvatarUrl;

    final String mSport;

    final String mUnits;

    final String mGender;

    final boolean mMe;

    final boolean mPremium;

    final double mWeight;

    final long mDateOfBirth;

    final long mHomeLocationId;

    final String mHomeLocationTitle;

    final long mFollowerCount;

    final long mFollowingCount;

    final String mBio;

    final String mEquipment;

    final String mInviteCode;

    final boolean mIsFollowed;
}
