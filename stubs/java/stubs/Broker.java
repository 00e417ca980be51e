package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.dsa.iot.dslink.util.json.JsonArray;
import org.dsa.iot.dslink.util.json.JsonObject;

/**
 * Stand-in for a DSA broker (see README). It takes one link's handshake (POST /conn) and its
 * WebSocket (/ws) in the JSON format, sends the link the requests read from standard input, one
 * JSON request per line, each 0.2 seconds after the link has answered the one before (so that
 * what that request started has arrived), and prints each message
 * the link sends back, one a line; the requests it sends are printed after "> ". Two seconds after
 * the last answer it exits. No auth checks, no second link, no requester of its own.
 * Run as: java stubs.Broker PORT < REQUESTS
 */
public class Broker extends SimpleChannelInboundHandler<Object> {
    private static final BufferedReader requests = new BufferedReader(new InputStreamReader(System.in, UTF_8));
    // The rid of the request awaiting its answer, and the id of the last message sent.
    private static int rid = 0;
    private static int msg = 0;

    private WebSocketServerHandshaker handshaker;

    public static void main(String[] args) throws Exception {
        new ServerBootstrap().group(new NioEventLoopGroup()).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel channel) {
                        channel.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(1 << 20), new Broker());
                    }
                }).bind(Integer.parseInt(args[0])).sync().channel().closeFuture().sync();
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object in) throws Exception {
        if (in instanceof FullHttpRequest && ((FullHttpRequest) in).uri().startsWith("/conn")) {
            byte[] body = "{\"dsId\":\"broker\",\"wsUri\":\"/ws\",\"path\":\"/downstream/esp\",\"format\":\"json\"}".getBytes(UTF_8);
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.wrappedBuffer(body));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json").setInt(HttpHeaderNames.CONTENT_LENGTH, body.length);
            ctx.writeAndFlush(response);
        } else if (in instanceof FullHttpRequest) {
            FullHttpRequest request = (FullHttpRequest) in;
            handshaker = new WebSocketServerHandshakerFactory("ws://localhost" + request.uri(), null, false).newHandshaker(request);
            handshaker.handshake(ctx.channel(), request).addListener(done -> sendNext(ctx));
        } else if (in instanceof CloseWebSocketFrame) {
            handshaker.close(ctx.channel(), ((CloseWebSocketFrame) in).retain());
        } else if (in instanceof WebSocketFrame) {
            String text = ((WebSocketFrame) in).content().toString(UTF_8);
            System.out.println(text);
            JsonObject message = new JsonObject(text);
            if (message.contains("msg")) {
                ctx.writeAndFlush(new TextWebSocketFrame("{\"ack\":" + message.get("msg") + "}"));
            }
            JsonArray responses = message.get("responses");
            for (int i = 0; responses != null && i < responses.size(); i++) {
                if (Integer.valueOf(rid).equals(((JsonObject) responses.get(i)).get("rid"))) {
                    ctx.executor().schedule(() -> sendNext(ctx), 200, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    private static Void sendNext(ChannelHandlerContext ctx) throws IOException {
        String line = requests.readLine();
        if (line == null) {
            rid = -1;
            System.out.println("broker stand-in: every request answered");
            ctx.executor().schedule(() -> System.exit(0), 2, TimeUnit.SECONDS);
            return null;
        }
        JsonObject message = new JsonObject().put("msg", ++msg).put("requests", new JsonArray().add(new JsonObject(line).put("rid", ++rid)));
        System.out.println("> " + message);
        ctx.writeAndFlush(new TextWebSocketFrame(message.toString()));
        return null;
    }
}
