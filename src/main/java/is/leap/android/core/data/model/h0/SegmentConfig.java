/*
 * Parses the full segment configuration and decides which segment configs a user should have.
 * fromJson indexes projects by projectId and records each project's and segment's lastUpdatedAt by
 * configPath. getUpdatedSegments then picks the matching segments that are new or changed, and
 * removeInvalidSegments drops non-matching ones from segmentLastUpdated. For duplicate ids or
 * config paths, the later entry overwrites the earlier one in these maps.
 */
package is.leap.android.core.data.model.h0;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SegmentConfig {
    /**
     * Null or empty text yields null, while malformed JSON throws JSONException.
     */
    public static SegmentConfig fromString(String string) throws JSONException {
        if (string == null || string.isEmpty()) {
            return null;
        }

        return fromJson(new JSONObject(string));
    }

    public static SegmentConfig fromJson(JSONObject rootJson) throws JSONException {
        JSONArray projectsJson = rootJson.optJSONArray("projects");
        Map<String, Project> projects = new HashMap<>();
        Map<String, String> projectLastUpdated = new HashMap<>();

        if (projectsJson != null && projectsJson.length() > 0) {
            for (int i = 0; i < projectsJson.length(); i++) {
                Project project = Project.fromJson((JSONObject) projectsJson.get(i));
                projects.put(project.projectId, project);
                projectLastUpdated.put(project.configPath, project.lastUpdatedAt);
            }
        }

        JSONArray segmentsJson = rootJson.optJSONArray("segments");
        List<Segment> segments = new ArrayList<>();
        Map<String, String> segmentLastUpdated = new HashMap<>();

        // With no segments, project data is still returned alongside empty segment collections.
        if (segmentsJson == null || segmentsJson.length() == 0) {
            return new SegmentConfig(projects, segments, projectLastUpdated, segmentLastUpdated);
        }

        for (int i = 0; i < segmentsJson.length(); i++) {
            Segment segment = Segment.fromJson((JSONObject) segmentsJson.get(i));
            segmentLastUpdated.put(segment.configPath, segment.lastUpdatedAt);

            segments.add(segment);
        }

        return new SegmentConfig(projects, segments, projectLastUpdated, segmentLastUpdated);
    }

    public final Map<String, Project> projects;
    final List<Segment> segments;
    public final Map<String, String> projectLastUpdated;
    /**
     * Mutable: removeInvalidSegments removes entries from it in place.
     */
    public final Map<String, String> segmentLastUpdated;

    private SegmentConfig(Map<String, Project> projects, List<Segment> segments, Map<String, String> projectLastUpdated, Map<String, String> segmentLastUpdated) {
        this.projects = projects;
        this.segments = segments;
        this.projectLastUpdated = projectLastUpdated;
        this.segmentLastUpdated = segmentLastUpdated;
    }

    /**
     * Returns configPath to lastUpdatedAt for each segment that matches the user and either
     * differs from the same path in oldSegmentConfig or is missing from currentSegmentLastUpdated.
     * Example: a matching segment with an unchanged timestamp is still returned if the caller has
     * no entry for its path. currentSegmentLastUpdated must not be null, since containsKey is
     * called on it for matching segments not reported as changed.
     */
    public Map<String, String> getUpdatedSegments(SegmentConfig oldSegmentConfig,Map<String, String> currentSegmentLastUpdated, Map<String, Long> userLongModelProperty, Map<String, String> userStringModelProperty) {
        Map<String, String> updatedSegments = new HashMap<>();

        if (segments == null || segments.isEmpty()) {
            return updatedSegments;
        }

        for (Segment segment : segments) {
            if (segment.matchesProperties(userLongModelProperty, userStringModelProperty)) {
                if(isSegmentChanged(oldSegmentConfig, segment) || !currentSegmentLastUpdated.containsKey(segment.configPath)) {
                    updatedSegments.put(segment.configPath, segment.lastUpdatedAt);
                }
            }
        }

        return updatedSegments;
    }

    public void removeInvalidSegments(Map<String, Long> userLongModelProperty, Map<String, String> userStringModelProperty) {
        if (segments == null || segments.isEmpty()) {
            return;
        }

        for (Segment segment : segments) {
            if (!segment.matchesProperties(userLongModelProperty, userStringModelProperty)) {
                segmentLastUpdated.remove(segment.configPath);
            }
        }
    }

    /**
     * False without an old config; a path missing from the old config makes findSegment return
     * null, which hasChangedSince also treats as unchanged.
     */
    private boolean isSegmentChanged(SegmentConfig oldSegmentConfig, Segment newSegment) {
        return oldSegmentConfig != null && newSegment.hasChangedSince(oldSegmentConfig.findSegment(newSegment.configPath));

    }

    /**
     * Linear search by configPath that returns the first match, or null.
     */
    private Segment findSegment(String segmentIdentifier) {
        for(Segment segment : segments) {
            if(segment.configPath.equals(segmentIdentifier)) {
                return segment;
            }
        }

        return null;
    }
}
