/*
 * The replacement backend's chat: an MQTT broker on TCP and on KCP (UDP) at the same port, and
 * the support side that answers what the SDK publishes on <topic>/<app>/<uid>/<command> with a
 * reply on elva/<topic>/<app>/<uid>/<command>, plus the agent's pushes. Part of the local
 * replacement backend (see SupportBackend).
 */
package supportbackend;

import io.jpower.kcp.netty.ChannelOptionHelper;
import io.jpower.kcp.netty.UkcpChannel;
import io.jpower.kcp.netty.UkcpServerChannel;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.bootstrap.UkcpServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.handler.codec.mqtt.MqttTopicSubscription;
import io.netty.util.AttributeKey;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatBroker {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final AttributeKey<String> SUBSCRIPTION = AttributeKey.valueOf("subscription");
    private static final AttributeKey<Boolean> KCP = AttributeKey.valueOf("kcp");

    private final SupportBackend backend;
    private final List<Channel> channels = new CopyOnWriteArrayList<Channel>();
    /** Agent messages pushed per uid, as {time, msg}, for the unread count. */
    private final Map<String, List<long[]>> pushedTimes = new ConcurrentHashMap<String, List<long[]>>();
    private final Map<String, Integer> points = new ConcurrentHashMap<String, Integer>();
    private int msgIds;

    /** While set, every KCP publish is answered with this errorCode instead. */
    public volatile String kcpErrorCode;
    /** While set, a CONNECT closes the socket unanswered, as a server going down does. */
    public volatile boolean dropLogins;

    ChatBroker(SupportBackend backend, int port) throws Exception {
        this.backend = backend;
        EventLoopGroup group = new NioEventLoopGroup(2);
        new ServerBootstrap().group(group).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                ch.pipeline().addLast(MqttEncoder.INSTANCE, new MqttDecoder(65536, 256), new Session());
            }
        }).bind("127.0.0.1", port).sync();
        UkcpServerBootstrap kcp = new UkcpServerBootstrap();
        kcp.group(group).channel(UkcpServerChannel.class).childHandler(new ChannelInitializer<UkcpChannel>() {
            @Override
            protected void initChannel(UkcpChannel ch) {
                ch.attr(KCP).set(true);
                ch.pipeline().addLast(MqttEncoder.INSTANCE, new MqttDecoder(65536, 256), new Session());
            }
        });
        ChannelOptionHelper.nodelay(kcp, true, 20, 2, true);
        kcp.bind("127.0.0.1", port).sync();
    }

    @ChannelHandler.Sharable
    private class Session extends SimpleChannelInboundHandler<MqttMessage> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, MqttMessage msg) throws Exception {
            Channel ch = ctx.channel();
            if (msg.decoderResult().isFailure()) {
                ch.close();
                return;
            }
            switch (msg.fixedHeader().messageType()) {
                case CONNECT:
                    if (dropLogins) {
                        backend.record("mqtt/connect (dropped)", new java.util.LinkedHashMap<String, String>(), "");
                        ch.close();
                        break;
                    }
                    MqttConnectMessage connect = (MqttConnectMessage) msg;
                    String user = connect.payload().userName();
                    byte[] password = connect.payload().passwordInBytes();
                    boolean ok = user != null && password != null && SupportBackend.APPS.containsKey(user)
                            && SupportBackend.md5(user).equals(new String(password, UTF8));
                    ch.writeAndFlush(MqttMessageBuilders.connAck().returnCode(ok ? MqttConnectReturnCode.CONNECTION_ACCEPTED
                            : MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD).sessionPresent(false).build());
                    if (ok) {
                        channels.add(ch);
                    }
                    break;
                case SUBSCRIBE:
                    MqttSubscribeMessage subscribe = (MqttSubscribeMessage) msg;
                    for (MqttTopicSubscription s : subscribe.payload().topicSubscriptions()) {
                        ch.attr(SUBSCRIPTION).set(s.topicName());
                    }
                    ch.writeAndFlush(MqttMessageBuilders.subAck().packetId(subscribe.variableHeader().messageId())
                            .addGrantedQoses(MqttQoS.AT_MOST_ONCE).build());
                    break;
                case PUBLISH:
                    MqttPublishMessage publish = (MqttPublishMessage) msg;
                    onPublish(ch, publish.variableHeader().topicName(), publish.payload().toString(UTF8));
                    break;
                case PINGREQ:
                    ch.writeAndFlush(new MqttMessage(new MqttFixedHeader(MqttMessageType.PINGRESP, false, MqttQoS.AT_MOST_ONCE, false, 0)));
                    break;
                case DISCONNECT:
                    ch.close();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            channels.remove(ctx.channel());
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            ctx.close();
        }
    }

    private void onPublish(Channel ch, String topic, String payload) throws Exception {
        int slash = topic.lastIndexOf('/');
        String base = topic.substring(0, slash);
        String cmd = topic.substring(slash + 1);
        JSONObject json = payload.trim().isEmpty() ? new JSONObject() : new JSONObject(payload);
        Map<String, String> fields = new java.util.LinkedHashMap<String, String>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String k = it.next();
            fields.put(k, json.optString(k));
        }
        fields.put("topic", topic);
        fields.put("transport", Boolean.TRUE.equals(ch.attr(KCP).get()) ? "kcp" : "tcp");
        backend.record("mqtt/" + cmd, fields, payload);
        if (kcpErrorCode != null && Boolean.TRUE.equals(ch.attr(KCP).get())) {
            send(ch, base, cmd, new JSONObject().put("errorCode", kcpErrorCode));
            return;
        }
        String uid = base.substring(base.lastIndexOf('/') + 1);
        if (cmd.equals("login")) {
            login(ch, base, uid, json);
        } else if (cmd.equals("chat.send")) {
            send(ch, base, cmd, botAnswer(json.optString("msg"), json.optString("imgFlag")));
        } else if (cmd.equals("conversation.send")) {
            send(ch, base, cmd, new JSONObject());
            points.put(uid, points(uid) + 10);
        } else if (cmd.equals("comment")) {
            send(ch, base, cmd, new JSONObject().put("msgId", json.optString("msgId")).put("feedback",
                    "1".equals(json.optString("contents")) ? "Glad it helped!" : "Sorry, we will improve this answer."));
        } else if (cmd.equals("evaluation")) {
            int star = json.optInt("star");
            send(ch, base, cmd, new JSONObject().put("feedback", "Thank you for rating us " + star + " stars.")
                    .put("storeRate", star >= 5 ? "Enjoying the game? Rate us in the store." : ""));
        } else if (cmd.equals("points.read.balance")) {
            send(ch, base, cmd, new JSONObject().put("balance", String.valueOf(points(uid))));
        }
    }

    private int points(String uid) {
        Integer p = points.get(uid);
        return p == null ? 100 : p;
    }

    /**
     * Checks securityCode = md5(cmdBaseTime + appKey). A bot login gets the welcome of the FAQ
     * data; an agent login gets the agent's greeting as a push. Both carry the rating settings.
     */
    private void login(Channel ch, String base, String uid, JSONObject json) throws Exception {
        String key = SupportBackend.APPS.get(json.optString("appId"));
        if (key == null || !SupportBackend.md5(json.optString("cmdBaseTime") + key).equals(json.optString("securityCode"))) {
            send(ch, base, "login", new JSONObject().put("errorCode", "EE0000EE"));
            return;
        }
        JSONObject reply = new JSONObject().put("re_type", 1).put("chat_private", "{}");
        JSONObject file = backend.dataFile("faq", "en");
        JSONArray msgs = json.optInt("type") == 2 || file == null ? new JSONArray() : file.optJSONArray("msgs");
        for (int i = 0; msgs != null && i < msgs.length(); i++) {
            msgs.getJSONObject(i).put("msgId", nextMsgId());
        }
        reply.put("msgs", msgs == null ? new JSONArray() : msgs);
        JSONArray details = new JSONArray();
        String[] options = {"Slow reply", "Problem not solved", "Unfriendly"};
        for (int i = 0; i < options.length; i++) {
            details.put(new JSONObject().put("id", i + 1).put("msg", options[i]));
        }
        reply.put("evaluation", new JSONObject().put("tip", "How was your chat with us?").put("like", "Loved it")
                .put("disLike", "Hated it").put("detailStar", 3).put("details", details));
        send(ch, base, "login", reply);
        if (json.optInt("type") == 2) {
            pushToUser(uid, "pushChat", new JSONObject().put("msg", "You are in the queue. An agent will answer shortly.")
                    .put("nickname", "System"));
        }
    }

    private synchronized String nextMsgId() {
        return "m" + (++msgIds);
    }

    /**
     * The FAQ whose title and body share the most words with the question; a picture or a
     * question with no match gets an offer of a ticket and an agent.
     */
    private JSONObject botAnswer(String question, String imgFlag) throws Exception {
        JSONObject item = new JSONObject().put("msgId", nextMsgId());
        if ("1".equals(imgFlag)) {
            return new JSONObject().put("msgs", new JSONArray().put(item.put("msg", "We received your picture.")));
        }
        JSONArray faqs = new JSONArray();
        JSONObject file = backend.dataFile("faq", "en");
        FaqPages.allFaqs(file == null ? null : file.optJSONArray("faqlist"), faqs);
        JSONObject best = null;
        int bestScore = 0;
        for (int i = 0; i < faqs.length(); i++) {
            JSONObject faq = faqs.getJSONObject(i);
            String text = (faq.optString("title") + " " + faq.optString("body")).toLowerCase();
            int score = 0;
            for (String word : question.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
                if (word.length() > 3 && text.contains(word)) {
                    score++;
                }
            }
            if (score > bestScore) {
                bestScore = score;
                best = faq;
            }
        }
        if (best != null) {
            item.put("msg", best.optString("title") + ": " + best.optString("body").replaceAll("<[^>]+>", ""));
            item.put("alicekm", new JSONObject().put("type", "faq").put("id", best.optString("faqId")));
            item.put("url", new JSONObject().put("title", best.optString("title"))
                    .put("content", "https://cs30.net/elva/faq/?id=" + best.optString("faqId")));
        } else {
            item.put("msg", "I could not find an answer to \"" + question + "\". You can open a ticket or talk to an agent.");
            item.put("alicekm", new JSONObject().put("type", "default").put("id", "0"));
            item.put("url2", new JSONObject().put("title", "Open a ticket").put("content", "https://cs30.net/elva/form/ticket")
                    .put("type", "1").put("id", "F1"));
            item.put("actions", new JSONArray().put(new JSONObject().put("action", "Payment").put("reply", "My payment did not arrive"))
                    .put(new JSONObject().put("action", "Account").put("reply", "How do I recover my account?")));
        }
        return new JSONObject().put("msgs", new JSONArray().put(item));
    }

    /** Closes every TCP session, as a server restart does. */
    public void dropTcp() {
        for (Channel ch : channels) {
            if (!Boolean.TRUE.equals(ch.attr(KCP).get())) {
                ch.close();
            }
        }
    }

    /** How many TCP sessions are subscribed to the uid's topic. */
    public int tcpSessions(String uid) {
        int count = 0;
        for (Channel ch : channels) {
            String filter = ch.attr(SUBSCRIPTION).get();
            if (filter != null && filter.endsWith("/" + uid + "/#") && !Boolean.TRUE.equals(ch.attr(KCP).get())) {
                count++;
            }
        }
        return count;
    }

    /** As pushToUser, with the message as JSON text (for callers with their own org.json). */
    public int push(String uid, String cmd, String json) throws Exception {
        return pushToUser(uid, cmd, new JSONObject(json));
    }

    /** Pushes to the sessions of the uid, whatever their topic; returns how many got it. */
    int pushToUser(String uid, String cmd, JSONObject msg) throws Exception {
        int count = 0;
        for (Channel ch : channels) {
            String filter = ch.attr(SUBSCRIPTION).get();
            if (filter != null && filter.endsWith("/" + uid + "/#")) {
                String base = filter.substring(5, filter.length() - 2);
                msg.put("time", System.currentTimeMillis());
                send(ch, base, cmd, msg);
                count++;
                if (cmd.equals("pushChat")) {
                    List<long[]> times = pushedTimes.get(uid);
                    if (times == null) {
                        times = new CopyOnWriteArrayList<long[]>();
                        pushedTimes.put(uid, times);
                    }
                    times.add(new long[]{System.currentTimeMillis()});
                }
            }
        }
        return count;
    }

    /** Agent messages pushed to the uid after the time (epoch ms; empty counts them all). */
    int unreadSince(String uid, String time) {
        long since = 0;
        try {
            since = Long.parseLong(time);
        } catch (Exception ignored) {
        }
        int count = 0;
        List<long[]> times = pushedTimes.get(String.valueOf(uid));
        for (int i = 0; times != null && i < times.size(); i++) {
            if (times.get(i)[0] > since) {
                count++;
            }
        }
        return count;
    }

    private void send(Channel ch, String base, String cmd, JSONObject json) {
        ch.writeAndFlush(MqttMessageBuilders.publish().topicName("elva/" + base + "/" + cmd).qos(MqttQoS.AT_MOST_ONCE)
                .retained(false).payload(Unpooled.copiedBuffer(json.toString(), UTF8)).build());
    }
}
