/*
 * Stand-in for the AIML library's parser: it reads the bot's context, splitters and substitutions
 * files and the categories of the AIML files, and builds the bot from them.
 */
package syvarel.chatterbean.parser;

import syvarel.chatterbean.AliceBot;
import syvarel.chatterbean.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AliceBotParser {
    /**
     * A category with a that element between pattern and template is skipped, and topic wrappers
     * are ignored, while an AIML parser loads both.
     */
    private static final Pattern CATEGORY = Pattern.compile(
            "<category>\\s*<pattern>(.*?)</pattern>\\s*<template>(.*?)</template>\\s*</category>", Pattern.DOTALL);
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final String appId;
    private final String language;

    public AliceBotParser(String appId, String language) {
        this.appId = appId;
        this.language = language;
    }

    /**
     * Reads and closes every stream. context.xml holds &lt;set name value/&gt; properties,
     * splitters.xml &lt;splitter value/&gt; entries, substitutions.xml &lt;substitute find
     * replace/&gt; entries.
     */
    public AliceBot parse(InputStream context, InputStream splitters, InputStream substitutions, InputStream... aiml)
            throws Exception {
        Context botContext = new Context();
        botContext.property("appId", appId);
        botContext.property("language", language);
        for (Map<String, String> set : elements(read(context), "set")) {
            botContext.property(set.get("name"), set.get("value"));
        }
        List<String> splitterList = new ArrayList<String>();
        for (Map<String, String> splitter : elements(read(splitters), "splitter")) {
            splitterList.add(splitter.get("value"));
        }
        Map<String, String> substitutionMap = new LinkedHashMap<String, String>();
        for (Map<String, String> substitute : elements(read(substitutions), "substitute")) {
            substitutionMap.put(substitute.get("find").toUpperCase(Locale.ROOT), substitute.get("replace").toUpperCase(Locale.ROOT));
        }
        List<String[]> categories = new ArrayList<String[]>();
        for (InputStream in : aiml) {
            Matcher m = CATEGORY.matcher(read(in));
            while (m.find()) {
                String pattern = m.group(1).trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
                categories.add(new String[]{pattern, m.group(2).trim()});
            }
        }
        return new AliceBot(botContext, categories, splitterList, substitutionMap);
    }

    private static List<Map<String, String>> elements(String xml, String tag) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Matcher m = Pattern.compile("<" + tag + "\\b([^>]*)/?>").matcher(xml);
        while (m.find()) {
            Map<String, String> attributes = new LinkedHashMap<String, String>();
            Matcher a = ATTRIBUTE.matcher(m.group(1));
            while (a.find()) {
                attributes.put(a.group(1), a.group(2).replace("&amp;", "&").replace("&quot;", "\"")
                        .replace("&lt;", "<").replace("&gt;", ">").replace("&apos;", "'"));
            }
            list.add(attributes);
        }
        return list;
    }

    private static String read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
