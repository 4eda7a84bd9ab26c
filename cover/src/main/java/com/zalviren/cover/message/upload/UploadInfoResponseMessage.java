package com.zalviren.cover.message.upload;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Produce this informational {@link com.zalviren.cover.message.BaseMessage} when the upload has been done and the analysis data received.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class UploadInfoResponseMessage extends UploadMessage implements NotRefactorable {
    /**
     * The id of the upload
     */
    public final long id;

    /**
     * The name of the upload
     */
    @Nullable
    @AllowedString
    public final String name;

    /**
     * The project of the upload
     */
    @Nullable
    @AllowedString
    public final String project;

    /**
     * Holds the number of tests created by this pipeline
     */
    public final long diffblueTestCount;

    /**
     * Holds the total number of scanned lines
     */
    public final long totalLineCount;

    /**
     * Holds the total number of covered lines
     */
    public final long coveredLineCount;

    /**
     * Holds a map of url links in cover-reports
     */
    public final Map<String, Link> links;

    /**
     * Relation names used as keys into the "_links" map.
     */
    @AllowedString
    private static final String DASHBOARD_REL = "dashboard";
    @AllowedString
    private static final String SELF_REL = "self";

    /**
     * Jackson builds this from the server response, where "_links" maps a relation name to a link
     * and unknown properties are ignored.
     */
    @JsonCreator
    public UploadInfoResponseMessage(@JsonProperty("id") long id,
                                     @JsonProperty("name") @Nullable String name,
                                     @JsonProperty("project") @Nullable String project,
                                     @JsonProperty("diffblueTestCount") long diffblueTestCount,
                                     @JsonProperty("totalLineCount") long totalLineCount,
                                     @JsonProperty("coveredLineCount") long coveredLineCount,
                                     @JsonProperty("_links") Map<String, Link> links,
                                     @JsonProperty("uploadWarnings") List<Exception> uploadWarnings) {
        this.id = id;
        this.name = name;
        this.project = project;
        this.diffblueTestCount = diffblueTestCount;
        this.totalLineCount = totalLineCount;
        this.coveredLineCount = coveredLineCount;
        this.links = links;
        // Replaces the superclass's empty list; an empty list stands for a JSON without an
        // "uploadWarnings" property, where Jackson passes null.
        this.uploadWarnings = uploadWarnings != null ? uploadWarnings : new ArrayList<>();
    }

    /**
     * Empty when the map has no entry for the relation.
     */
    private Optional<URL> getLink(String rel) {
        return links.containsKey(rel) ? Optional.of(links.get(rel).href) : Optional.empty();
    }

    /** {@inheritDoc} */
    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // For diffblueTestCount 1, coveredLineCount 3 and totalLineCount 2 this reads "1 tests
        // created" and "3 lines of code are covered from a total of 2".
        String message = String.format("Cover reports upload was successful\nTests Created - %d tests created by Diffblue Cover.\nTest " +
            "Coverage - %d lines of code are covered from a total of %d.", diffblueTestCount, coveredLineCount, totalLineCount);

        // An empty string means there is no dashboard relation, so the dashboard line is left out.
        if (!getDashboardLink().isEmpty()) {
            message += String.format("\nView this run on the dashboard at %s", getDashboardLink());
        }

        // The null check is needed because the public field can be set to null.
        if ((uploadWarnings != null) && !uploadWarnings.isEmpty()) {
            message += "\nDiffblue successfully uploaded the report," +
                    " but there were problems found in the process." +
                    "\nAs a result, your report may not be fully accurate.";
        }

        return message;
    }

    /**
     * Little convenience method to extract only the link to the dashboard from the supplied {@code _links}.
     * When a self link is present, the dashboard path is rebased onto the protocol and authority of the self link.
     * @return The URL of the dashboard, or an empty string if there is none
     */
    @JsonIgnore
    public String getDashboardLink() {
        Optional<URL> selfURL = getLink(SELF_REL);
        Optional<URL> dashURL = getLink(DASHBOARD_REL);

        if (selfURL.isPresent() && dashURL.isPresent()) {
            String selfHost = String.format("%s://%s", selfURL.get().getProtocol(), selfURL.get().getAuthority());
            // Every dot in the dashboard path becomes a slash, and any fragment is dropped.
            String runPath = dashURL.get().getPath().replaceAll("\\.", "/") + (dashURL.get().getQuery() != null ? "?" + dashURL.get().getQuery() : "");
            return selfHost + runPath;
        } else if (dashURL.isPresent()) {
            // Without a self link the dashboard URL is returned unchanged, host included.
            return dashURL.get().toString();
        } else {
            return "";
        }
    }

    /**
     * The samples cover full details, a null name and project, a self host that differs from the
     * dashboard host, and warnings.
     */
    static BaseMessageSamples samples() throws MalformedURLException {
        // LinkedHashMap keeps self before dashboard, so the sample's map order is fixed.
        Map<String, Link> differentURLs = new LinkedHashMap<>();
        differentURLs.put(SELF_REL, new Link(new URL("http://user.example.com/FooBar/42")));
        differentURLs.put(DASHBOARD_REL, new Link(new URL("http://server.example.com/BarFoo/42")));

        // A mutable ArrayList is passed because a warning is added to it next.
        UploadInfoResponseMessage warnings = new UploadInfoResponseMessage(42, "My Name", "My Project", 1, 2, 3, Collections.singletonMap(
            DASHBOARD_REL, new Link(new URL("http://example.com/dashboard/42"))), new ArrayList<>());
        warnings.uploadWarnings.add(new IOException("Oops!"));

        return BaseMessageSamples.builder()
            .addSample("Sample with details but no warnings", new UploadInfoResponseMessage(42, "My Name", "My Project", 1, 2, 3,
                Collections.singletonMap(DASHBOARD_REL, new Link(new URL("http://example.com/dashboard/42"))), new ArrayList<>()))
            .addSample("Sample with no details or warnings", new UploadInfoResponseMessage(42, null, null, 1, 2, 3,
                Collections.singletonMap(DASHBOARD_REL, new Link(new URL("http://example.com/dashboard/42"))), new ArrayList<>()))
            .addSample("Sample with different server address and user input address",
                new UploadInfoResponseMessage(42, "My Name", "My Project", 1, 2, 3, differentURLs, new ArrayList<>()))
            .addSample("Sample with details and warnings", warnings)
            .build();
    }
}
