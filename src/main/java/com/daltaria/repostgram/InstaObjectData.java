/*
 * Serializable holder for one parsed post, passed between screens as an intent extra. It holds the
 * owner's name and avatar URL, the media links to show and share, and whether the post is a video.
 */
package com.daltaria.repostgram;

import java.io.Serializable;
import java.util.ArrayList;

public class InstaObjectData implements Serializable {

    private String customerName;
    private String customerProfileImageUrl;
    private String link;
    /**
     * Starts empty rather than null, so code that loops over it sees no items until links are set.
     */
    private ArrayList<String> contentLinks = new ArrayList<>();
    /**
     * Used for a single-item share to choose between the video and image types.
     */
    private boolean video;
    private String videoUrl;

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerProfileImageUrl() {
        return customerProfileImageUrl;
    }

    public void setCustomerProfileImageUrl(String customerProfileImageUrl) {
        this.customerProfileImageUrl = customerProfileImageUrl;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public ArrayList<String> getContentLinks() {
        return contentLinks;
    }

    public void setContentLinks(ArrayList<String> contentLinks) {
        this.contentLinks = contentLinks;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
