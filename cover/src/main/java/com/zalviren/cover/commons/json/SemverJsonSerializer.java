/*
 * Writes a Semver as a JSON string holding the exact text it was parsed from, so reading it back
 * gives the same text.
 */
package com.zalviren.cover.commons.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;

/**
 * Jackson serializer for {@link com.vdurmont.semver4j.Semver} objects.
 *
 */
class SemverJsonSerializer extends JsonSerializer<Semver> {
    @Override
    public void serialize(final Semver semver, JsonGenerator generator,
                    SerializerProvider serializerProvider) throws IOException {
        // The original value is kept as given: "1.2" stays "1.2" and is not padded.
        generator.writeString(semver.getOriginalValue());
    }
}
