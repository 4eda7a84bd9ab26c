/*
 * Reads a JSON string and parses it as a Semver in LOOSE mode. It is the reverse of
 * SemverJsonSerializer, which writes the version's original text.
 */
package com.zalviren.cover.commons.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;

/**
 * Jackson deserializer for {@link com.vdurmont.semver4j.Semver} objects.
 *
 */
class SemverJsonDeserializer extends JsonDeserializer<Semver> {
    @Override
    public Semver deserialize(final JsonParser jsonParser, final DeserializationContext ctxt)
                    throws IOException {
        // LOOSE mode also accepts shorter forms such as "1.2" that strict parsing rejects.
        return new Semver(ctxt.readValue(jsonParser, String.class), Semver.SemverType.LOOSE);
    }
}
