/*
 * Stand-in for the AIML library's bot, written from the bot manager's calls: it matches the input
 * against the AIML categories and returns the matched template as it is written.
 */
package syvarel.chatterbean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AliceBot {
    private final Context context;
    private final List<String[]> categories;
    private final List<String> splitters;
    private final Map<String, String> substitutions;

    public AliceBot(Context context, List<String[]> categories, List<String> splitters, Map<String, String> substitutions) {
        this.context = context;
        this.categories = categories;
        this.splitters = splitters;
        this.substitutions = substitutions;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The template of the best match over the input's sentences, or "" when nothing matches.
     * Literal words beat "_", which beats "*".
     */
    public synchronized String respondXml(String input) {
        String best = "";
        int bestScore = Integer.MIN_VALUE;
        for (String sentence : sentences(normalize(input))) {
            String[] words = sentence.split(" ");
            for (String[] category : categories) {
                String[] pattern = category[0].split(" ");
                if (matches(pattern, 0, words, 0)) {
                    int score = score(pattern);
                    if (score > bestScore) {
                        bestScore = score;
                        best = category[1];
                    }
                }
            }
        }
        return best;
    }

    /**
     * Upper case, splitters set apart, substitutions applied as whole words, punctuation other
     * than the splitters dropped.
     */
    String normalize(String input) {
        String text = (input == null ? "" : input).toUpperCase(Locale.ROOT);
        for (String splitter : splitters) {
            text = text.replace(splitter, " " + splitter + " ");
        }
        text = " " + text.replaceAll("\\s+", " ") + " ";
        for (Map.Entry<String, String> entry : substitutions.entrySet()) {
            text = text.replace(" " + entry.getKey() + " ", " " + entry.getValue() + " ");
        }
        StringBuilder kept = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (Character.isLetterOrDigit(c) || Character.isWhitespace(c) || splitters.contains(String.valueOf(c))) {
                kept.append(c);
            } else {
                kept.append(' ');
            }
        }
        return kept.toString();
    }

    private List<String> sentences(String text) {
        List<String> result = new ArrayList<String>();
        String current = text;
        for (String splitter : splitters) {
            current = current.replace(splitter, "\n");
        }
        for (String part : current.split("\n")) {
            String sentence = part.trim().replaceAll("\\s+", " ");
            if (sentence.length() > 0) {
                result.add(sentence);
            }
        }
        if (result.isEmpty()) {
            result.add("");
        }
        return result;
    }

    private static boolean matches(String[] pattern, int p, String[] words, int w) {
        if (p == pattern.length) {
            return w == words.length;
        }
        String token = pattern[p];
        if (token.equals("*") || token.equals("_")) {
            for (int end = w + 1; end <= words.length; end++) {
                if (matches(pattern, p + 1, words, end)) {
                    return true;
                }
            }
            return false;
        }
        return w < words.length && token.equals(words[w]) && matches(pattern, p + 1, words, w + 1);
    }

    private static int score(String[] pattern) {
        int score = 0;
        for (String token : pattern) {
            // Literal words outscore "_" here, while AIML's matcher tries "_" before literal words
            // and "*" after them.
            score += token.equals("*") ? -1 : token.equals("_") ? 10 : 100;
        }
        return score;
    }
}
