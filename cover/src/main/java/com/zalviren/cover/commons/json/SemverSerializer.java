/*
 * Writes a Semver to JSON as a plain string, the counterpart of the loose-mode deserializer.
 */
package com.zalviren.cover.commons.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;

final class SemverSerializer extends JsonSerializer<Semver> {
    @Override
    public void serialize(
            final Semver value,
            final JsonGenerator gen,
            final SerializerProvider serializers) throws IOException {
        // Writes the text the version was parsed from, not a rebuilt form.
        gen.writeString(value.getOriginalValue());
    }
}
