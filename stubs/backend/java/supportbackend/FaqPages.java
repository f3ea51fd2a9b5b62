/*
 * The web pages of the replacement backend, built from its FAQ data: FAQ lists and pages, the
 * community pages and the form page that reports its result back to the SDK through the URL.
 * Part of the local replacement backend (see SupportBackend).
 */
package supportbackend;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class FaqPages {

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    static String esc(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** type 1 every section, 2 one section (sectionid), 3 one FAQ (faqid or id). */
    static String faqPage(SupportBackend backend, Map<String, String> f) {
        String lan = HttpApi.alias(f.get("l"));
        String type = String.valueOf(f.get("type"));
        if (type.equals("3") || f.containsKey("id")) {
            JSONObject faq = findFaq(backend, lan, f.containsKey("faqid") ? f.get("faqid") : f.get("id"));
            return faq == null ? page("FAQ not found", "") : page(faq.optString("title"), faq.optString("body"));
        }
        JSONArray sections;
        if (type.equals("2")) {
            JSONObject section = findSection(backend, lan, f.get("sectionid"));
            if (section == null) {
                return page("Section not found", "");
            }
            sections = new JSONArray().put(section);
        } else {
            JSONObject file = backend.dataFile("faq", lan);
            sections = file == null ? new JSONArray() : file.optJSONArray("faqlist");
        }
        StringBuilder sb = new StringBuilder("<ul>");
        listSections(sections, sb);
        return page(type.equals("2") ? sections.optJSONObject(0).optString("title") : "FAQ", sb.append("</ul>").toString());
    }

    private static void listSections(JSONArray sections, StringBuilder sb) {
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject s = sections.optJSONObject(i);
            sb.append("<li>").append(esc(s.optString("title"))).append("<ul>");
            JSONArray faqs = s.optJSONArray("faqs");
            for (int j = 0; faqs != null && j < faqs.length(); j++) {
                JSONObject faq = faqs.optJSONObject(j);
                sb.append("<li><a href=\"?type=3&faqid=").append(esc(faq.optString("faqId"))).append("\">")
                        .append(esc(faq.optString("title"))).append("</a></li>");
            }
            listSections(s.optJSONArray("children"), sb);
            sb.append("</ul></li>");
        }
    }

    /** The community page: the FAQs whose title or body holds any keyword, or all of them. */
    static String forumPage(SupportBackend backend, Map<String, String> f, boolean best) {
        String keywords = String.valueOf(f.get("keywords")).toLowerCase();
        JSONObject file = backend.dataFile("faq", HttpApi.alias(f.get("l")));
        StringBuilder sb = new StringBuilder("<p>Welcome " + esc(f.get("nickname")) + "</p><ul>");
        collect(file == null ? null : file.optJSONArray("faqlist"), keywords, f.containsKey("keywords"), sb);
        return page(best ? "Best answers" : "Community", sb.append("</ul>").toString());
    }

    private static void collect(JSONArray sections, String keywords, boolean filter, StringBuilder sb) {
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject s = sections.optJSONObject(i);
            JSONArray faqs = s.optJSONArray("faqs");
            for (int j = 0; faqs != null && j < faqs.length(); j++) {
                JSONObject faq = faqs.optJSONObject(j);
                String text = (faq.optString("title") + " " + faq.optString("body")).toLowerCase();
                boolean hit = !filter;
                for (String word : keywords.split("[^\\p{L}\\p{N}]+")) {
                    hit |= word.length() > 2 && text.contains(word);
                }
                if (hit) {
                    sb.append("<li>").append(esc(faq.optString("title"))).append("</li>");
                }
            }
            collect(s.optJSONArray("children"), keywords, filter, sb);
        }
    }

    /**
     * A form whose submit goes to ?uid=&lt;uid&gt;&source=aihelp&robotresult=&lt;text&gt;: the SDK
     * reads the text from the URL, and the backend pushes it back to the user. The user comes from
     * the posted uid or the questionnaire's #...&userId=.
     */
    static String formPage(Map<String, String> f) {
        String uid = f.containsKey("uid") ? "'" + esc(f.get("uid")) + "'"
                : "(location.hash.match(/userId=([^&]*)/)||[])[1]";
        String script = "<script>function send(){location.href='?uid='+" + uid + "+'&source=aihelp&robotresult='"
                + "+encodeURIComponent(document.getElementById('t').value);return false;}</script>";
        return page("Ticket", "<p>User " + esc(f.get("uid")) + "</p><form onsubmit=\"return send()\">"
                + "<textarea id=\"t\"></textarea><button type=\"submit\">Send</button></form>" + script);
    }

    static JSONObject findFaq(SupportBackend backend, String lan, String id) {
        JSONObject file = backend.dataFile("faq", lan);
        return file == null ? null : find(file.optJSONArray("faqlist"), id, true);
    }

    static JSONObject findSection(SupportBackend backend, String lan, String id) {
        JSONObject file = backend.dataFile("faq", lan);
        return file == null ? null : find(file.optJSONArray("faqlist"), id, false);
    }

    private static JSONObject find(JSONArray sections, String id, boolean faq) {
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject s = sections.optJSONObject(i);
            if (!faq && s.optString("sectionId").equals(id)) {
                return s;
            }
            JSONArray faqs = s.optJSONArray("faqs");
            for (int j = 0; faq && faqs != null && j < faqs.length(); j++) {
                JSONObject item = faqs.optJSONObject(j);
                if (item.optString("faqId").equals(id) || item.optString("publishId").equals(id)) {
                    return item;
                }
            }
            JSONObject child = find(s.optJSONArray("children"), id, faq);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Every FAQ in the data, sections flattened. */
    static void allFaqs(JSONArray sections, JSONArray out) {
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject s = sections.optJSONObject(i);
            JSONArray faqs = s.optJSONArray("faqs");
            for (int j = 0; faqs != null && j < faqs.length(); j++) {
                out.put(faqs.optJSONObject(j));
            }
            allFaqs(s.optJSONArray("children"), out);
        }
    }
}
