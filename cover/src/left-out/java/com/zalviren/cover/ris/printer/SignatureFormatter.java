package com.zalviren.cover.ris.printer;

import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.text.TextSplitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class SignatureFormatter {

    private SignatureFormatter() {
        // Enforce static class
    }

    /**
     * Six spaces of indentation.
     */
    private static String indent(String line) {
        return "      " + line;
    }

    /**
     * Splits the line at each ';' and joins the parts into rows shorter than 90
     * characters; every row after the first one is indented.
     */
    private static Stream wrapLines(String line) {
        final String wrapLnMarker = ";";
        final String wrapLnIndent = "    ";
        final int wrapLnRight = 90;

        Pattern cutMarker = Pattern.compile(wrapLnMarker);
        List<TextSplitter.Segment> parts = TextSplitter.split(cutMarker, line);
        List<String> splittedRows = new ArrayList<>();
        StringBuilder partialRow = new StringBuilder();
        for (TextSplitter.Segment part : parts) {
            String method = part.text;
            // The first part of a row is always taken, even when it is longer than 90 characters.
            // On wrapped rows the 4-space indent counts toward the limit.
            if (partialRow.length() == 0
                    || partialRow.length() + method.length() < wrapLnRight) {
                // append the method if it fits or it is the first
                partialRow.append(method);
            } else {
                // write what we had and start a new row
                splittedRows.add(partialRow.toString());
                partialRow.setLength(0);
                partialRow.append(wrapLnIndent).append(method);
            }
        }
        // add the last line
        splittedRows.add(partialRow.toString());

        return splittedRows.stream();
    }

    private static String formatEntry(Map.Entry<String, List<MethodSignature>> entry) {
        List<MethodSignature> methods = entry.getValue();
        // An empty list yields an empty string instead of a class header.
        if (methods.isEmpty()) {
            return "";
        }
        MethodSignature firstSignature = methods.get(0);
        // The class name comes from the first signature only; the rest of the list is assumed to
        // share it.
        String fullClassName = firstSignature.getClassName();
        // For example, methods a and b give "{a; b}".
        String methodSignatures = methods.stream()
                .map(MethodSignature::getMethodName)
                .collect(Collectors.joining("; ", "{", "}"));
        return fullClassName + " " + methodSignatures;
    }

}
