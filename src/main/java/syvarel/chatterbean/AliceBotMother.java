/*
 * Builds an AliceBot from the bot directory under root_path: the context, splitter and
 * substitution XML files plus every .aiml file in the aiml folder for ElvaData's user language.
 * The bot's context output is then routed to the gossip buffer.
 */
package syvarel.chatterbean;

import syvarel.chatterbean.parser.AliceBotParser;
import syvarel.chatterbean.util.Searcher;

import com.miraro.chatbot.data.ElvaData;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

public class AliceBotMother
{
    private ByteArrayOutputStream gossip;

    public void setUp()
    {
        this.gossip = new ByteArrayOutputStream();
    }

    /**
     * Call setUp first so gossip is set. root_path is joined to file names directly, so it needs a
     * trailing separator.
     */
    public AliceBot newInstance(String root_path, String appId, String language) throws Exception
    {
		Searcher searcher = new Searcher();
        AliceBotParser parser = new AliceBotParser(appId, language);
        AliceBot bot = parser.parse(new FileInputStream(root_path + "bot/context.xml"),
        							new FileInputStream(root_path + "bot/splitters.xml"),
        							new FileInputStream(root_path + "bot/substitutions.xml"),
        							searcher.search(root_path + "aiml/" + ElvaData.getInstance().getUserLanguage(), ".*\\.aiml"));
        Context context = bot.getContext();
        context.outputStream(gossip);

        return bot;
    }
}
