package com.zenrenix.taxophone.provider.application_provider.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The splash videos read from the video settings.
 */
public class VideoContainer {

    private final List<TaxophoneVideo> videos;

    public VideoContainer(List<TaxophoneVideo> videos) {
        this.videos = videos == null ? new ArrayList<>() : videos;
    }

    /** The videos that name a file, in their settings order. */
    public List<TaxophoneVideo> getUsedVideos() {
        List<TaxophoneVideo> used = new ArrayList<>();
        for (TaxophoneVideo video : videos) {
            if (video != null && video.getFileName() != null && !video.getFileName().isEmpty()) {
                used.add(video);
            }
        }
        return used;
    }
}
