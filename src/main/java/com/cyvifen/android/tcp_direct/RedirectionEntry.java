/*
 * Parses one redirection rule of the form "replacement,pattern,...!key!flags" and appends each
 * successfully built entry to the shared static entries list. toString writes the same format
 * back, so saved entries can be parsed again. isApplicable uses the flag bits to decide whether
 * the rule applies at this moment.
 */
package com.cyvifen.android.tcp_direct;

import app.screenfilter.ScreenFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class RedirectionEntry
{
    String replacement;
    List<String> matchPatterns;
    int flags;
    String key;

    public RedirectionEntry(String line) throws Exception
    {
        // Limit 3 splits "a.host,b,c!k!1" into ["a.host,b,c", "k", "1"]. A line with only one "!"
        // gives two parts, so key stays null and flags stays 0.
        String[] lineArray = line.split("!", 3);
        String[] items = lineArray[0].split(",", 10000);
        // A replacement and at least one pattern are required; "a.host" alone gives one item and
        // throws.
        if (items.length < 2) {
            throw new Exception("RedirectionEntry - invalid data ("+line+")");
        }
        this.replacement = items[0];
        this.matchPatterns = new ArrayList<>(Arrays.asList(items).subList(1, items.length));
        this.key = null;
        this.flags = 0;
        if (lineArray.length >= 3) {
            // there is a prefix with a name for this line, and perhaps an assistance mode flag
            this.key = lineArray[1];
            // A non-numeric flag throws here, before the add below, so that line is not
            // registered.
            this.flags = Integer.parseInt(lineArray[2]);
        }
        // Each successful construction appends itself, even when the caller drops the result.
        // Duplicate lines produce duplicate entries.
        entries.add(this);
    }

    public boolean isApplicable() {
        boolean assistanceApplicable;
        boolean applicable;

        // Zero flags always apply. Otherwise bit 1 disables the rule while the screen filter is
        // active, e.g. flags 3 with an active filter gives false, flags 2 gives true.
        if (this.flags == 0)
            return true;

        assistanceApplicable = (this.flags & 1) == 1;
        applicable = !(assistanceApplicable && ScreenFilter.isFilterActive());
        return applicable;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder(this.replacement);
        for (Object patternObject : this.matchPatterns) {
            String pattern = (String)patternObject;
            builder.append(",");
            builder.append(pattern);
        }
        // The key and flags are written only together, matching the parser, which reads flags only
        // when a key segment is present.
        if (this.key != null) {
            builder.append("!");
            builder.append(this.key);
            builder.append("!");
            builder.append(this.flags);
        }
        return builder.toString();
    }

    // Static area
    static ArrayList<RedirectionEntry> entries = new ArrayList<>();
}
