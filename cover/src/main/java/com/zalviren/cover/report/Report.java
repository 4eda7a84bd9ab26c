/*
 * Builds the shared Jackson ObjectMapper for reports and defines the naming rule that turns the
 * capitalised public field names into lower camel case JSON keys.
 */
package com.zalviren.cover.report;

import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public class Report
{
    public static ObjectMapper getMapper()
    {
        final ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule( new JavaTimeModule() );
        // java.time values are written as ISO strings instead of numeric timestamps.
        mapper.configure( SerializationFeature.WRITE_DATES_AS_TIMESTAMPS , false );
        mapper.configure( SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS , true );
        // Explicit @JsonPropertyOrder lists still win; only properties left out of them fall back
        // to alphabetical order.
        mapper.configure( MapperFeature.SORT_PROPERTIES_ALPHABETICALLY , true );
        mapper.setPropertyNamingStrategy( new RealLowerCamelCaseStrategy() );
        // Puts each array element on its own line when output is pretty-printed.
        mapper.setDefaultPrettyPrinter( new DefaultPrettyPrinter()
                .withArrayIndenter( DefaultIndenter.SYSTEM_LINEFEED_INSTANCE ) );
        return mapper;
    }

    public static class RealLowerCamelCaseStrategy extends PropertyNamingStrategy.UpperCamelCaseStrategy
    {
        @Override
        public String translate( String propertyName )
        {
            // For example, PerTestOutcome stays PerTestOutcome here and becomes perTestOutcome
            // below; a one-letter name X becomes x, and an empty name is returned unchanged so
            // charAt(0) is never reached.
            final String upperCaseTranslation = super.translate( propertyName );
            if( upperCaseTranslation.isEmpty() )
            {
                return upperCaseTranslation;
            }
            if( upperCaseTranslation.length() == 1 )
            {
                return upperCaseTranslation.toLowerCase();
            }
            return Character.toLowerCase( upperCaseTranslation.charAt( 0 ) ) + upperCaseTranslation.substring( 1 );
        }
    }
}
