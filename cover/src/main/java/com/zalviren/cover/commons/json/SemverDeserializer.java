/*
 * Turns a JSON string back into a Semver for the object mapper's custom module.
 */
package com.zalviren.cover.commons.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;

final class SemverDeserializer extends JsonDeserializer<Semver> {
    @Override
    public Semver deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
        // Loose mode accepts version strings looser than strict semantic versioning, so less
        // complete versions still parse.
        return new Semver(ctxt.readValue(p, String.class), Semver.SemverType.LOOSE);
    }
}
