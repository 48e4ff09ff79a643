/*
 * Turns a feed Story into a display model: the constructor copies ids, like state and type,
 * converts the story date to a Date, computes a relative-time string, and builds a MiniUser for
 * the author. Depending on story type it also builds a MiniVisit for a new visit or a MiniUser for
 * a new follower; for other types both stay null and visitId stays 0. Likes and comments start as
 * empty lists and change only through their setters. Every field has a getter, and every field
 * except the story has a setter.
 */
package com.dorrevex.android.common.models;

import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.models.MiniUser;
import com.sytevel.models.MiniVisit;
import com.sytevel.trace.lib.Comment;
import com.sytevel.trace.lib.Like;
import com.sytevel.trace.lib.Story;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StoryEvent{

    private Story story;

    private long eventId; // eventId = storyId
    private long eventType;
    private boolean isLikedByMe;
    private List<Like> likes = new ArrayList<Like>();
    private List<Comment> comments = new ArrayList<Comment>();
    private Date postTime;
    private long userId; // who took action
    private String daysPassed;

    private MiniUser user;

    private long visitId;
    private MiniVisit visit;
    private MiniUser follower;

    /**
     * Leaves eventId and eventType at 0, so isValid is false until both are set.
     */
    public StoryEvent() {

    }

    public StoryEvent(Story story) {
        this.story = story;
        this.eventId = story.getStoryId();
        this.userId = story.getUserId();
        this.isLikedByMe = story.getIsLiked();
        // The story date is multiplied by 1000 because Date expects milliseconds, so it is read as
        // seconds; 1500000000 becomes 1500000000000 ms.
        this.postTime = new Date(story.getDate()*1000L);
        this.eventType = story.getStoryType();

        // daysPassed is computed once here; setPostTime does not refresh it, so callers changing
        // the time must call setDaysPassed too.
        this.daysPassed = TraceUnitConverter.timeAgoInWords(postTime.getTime());

        this.user = new MiniUser();
        this.user.setUserId(story.getUserId());
        this.user.setShortName(story.getUserName());
        this.user.setUserPic100(story.getUserImageUrl());


        // story type 1: new visit
        if(story.getStoryType() == Story.STORY_TYPE_VISIT_ADDED) {
            // For a new-visit story the context id is the visit id and the context location fields
            // become the visit's title and name.
            this.visitId = story.getContextId();

            this.visit = new MiniVisit();
            this.visit.visitId = this.visitId;
            this.visit.resortTitle = story.getContextLocation();
            this.visit.resortName = story.getContextLocationName();
            this.visit.imageUrl = story.getContextUrl();
        }

        // story type 2: new follower
        if(story.getStoryType() == Story.STORY_TYPE_FRIEND_ADDED) {
            this.follower = new MiniUser();
            // For a new-follower story the same context fields are read as the follower's id,
            // display name and picture URL.
            this.follower.setUserId(story.getContextId());
            this.follower.setShortName(story.getContextData());
            this.follower.setUserPic100(story.getContextUrl());
        }

    }

    public String getDaysPassed() {
        return this.daysPassed;
    }

    public void setDaysPassed(String daysPassed) {
        this.daysPassed = daysPassed;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public long getEventType() {
        return eventType;
    }

    public void setEventType(long eventType) {
        this.eventType = eventType;
    }

    public long getVisitId() {
        return visitId;
    }

    public void setVisitId(long visitId) {
        this.visitId = visitId;
    }

    /**
     * Requires a positive event id and a non-zero type; an id of 0 or a type of 0 makes the event
     * invalid.
     */
    public boolean isValid() {
        return ((eventId > 0) && (0 != eventType));
    }


    public List<Like>getLikes() {
        return this.likes;
    }

    public List<Comment>getComments() {
        return this.comments;
    }

    public Date getPostTime() {
        return this.postTime;
    }

    public void setPostTime(Date date) {
        this.postTime = date;
    }

    public boolean isLikedByMe() {
        return this.isLikedByMe;
    }

    public void setIsLikedByMe(boolean isLikedByMe) {
        this.isLikedByMe = isLikedByMe;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public MiniUser getFollower() {
        return follower;
    }

    public void setFollower(MiniUser follower) {
        this.follower = follower;
    }

    public MiniUser getUser() {
        return user;
    }

    public void setUser(MiniUser user) {
        this.user = user;
    }

    public MiniVisit getVisit() {
        return visit;
    }

    public void setVisit(MiniVisit visit) {
        this.visit = visit;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public void setLikes(List<Like> likes) {
        this.likes = likes;
    }

    public Story getStory() {
        return story;
    }
}
