package com.lansano.stockmonitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 极简 HTTP/1.1 服务（Android 无自带服务端类）：监听 127.0.0.1:port，
 * 每个连接交给小线程池处理，一问一答后关闭连接。
 */
public final class MiniHttp {

    public interface Handler { void handle(Request req, Response res); }

    public static final class Request {
        public final String method;
        /** 不含查询串的路径 */
        public final String path;
        /** '?' 之后的原样查询串（不解码），无则 "" */
        public final String rawQuery;
        /** 按 Content-Length 读出的请求体（UTF-8），无则 "" */
        public final String body;

        Request(String method, String path, String rawQuery, String body) {
            this.method = method; this.path = path; this.rawQuery = rawQuery; this.body = body;
        }
    }

    public static final class Response {
        private final Socket socket;

        Response(Socket socket) { this.socket = socket; }

        public void send(int status, String body, String contentType) throws IOException {
            send(status, body.getBytes(StandardCharsets.UTF_8), contentType);
        }

        /** 写状态行、Content-Type、Content-Length 与正文，然后关闭连接。 */
        public void send(int status, byte[] body, String contentType) throws IOException {
            try {
                String head = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : status == 404 ? "Not Found" : "Status") + "\r\n"
                        + "Content-Type: " + contentType + "\r\n"
                        + "Content-Length: " + body.length + "\r\n"
                        + "Connection: close\r\n\r\n";
                OutputStream out = socket.getOutputStream();
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
            } finally { socket.close(); }
        }
    }

    private final int port;
    private final Handler handler;
    private ServerSocket server;
    private ExecutorService workers;
    private Thread acceptor;

    public MiniHttp(int port, Handler handler) {
        this.port = port;
        this.handler = handler;
    }

    public void start() throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        server = s;
        workers = Executors.newFixedThreadPool(4);
        acceptor = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    Socket c = s.accept();
                    workers.execute(() -> serve(c));
                } catch (Throwable e) {
                    // 关闭后 accept 抛异常，循环随之结束
                }
            }
        }, "mini-http");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** 关闭监听并结束工作线程；等接收线程退出后端口才真正释放。 */
    public void stop() {
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        if (workers != null) workers.shutdownNow();
        try { if (acceptor != null) acceptor.join(2000); } catch (InterruptedException ignored) { }
    }

    private void serve(Socket c) {
        try {
            c.setSoTimeout(15000);
            InputStream in = c.getInputStream();
            String[] first = readLine(in).split(" ");
            int length = 0;
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int i = h.indexOf(':');
                if (i > 0 && h.substring(0, i).trim().toLowerCase(Locale.ROOT).equals("content-length")) {
                    length = Integer.parseInt(h.substring(i + 1).trim());
                }
            }
            byte[] body = new byte[length];
            for (int off = 0, n; off < length && (n = in.read(body, off, length - off)) > 0; ) off += n;
            String target = first.length > 1 ? first[1] : "/";
            int q = target.indexOf('?');
            Request req = new Request(first[0], q < 0 ? target : target.substring(0, q),
                    q < 0 ? "" : target.substring(q + 1), new String(body, StandardCharsets.UTF_8));
            handler.handle(req, new Response(c));
        } catch (Throwable ignored) {
        } finally {
            try { c.close(); } catch (IOException ignored) { }
        }
    }

    /** 读一行请求头（ISO-8859-1，去掉行尾 CRLF）。 */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0 && b != '\n'; b = in.read()) if (b != '\r') line.write(b);
        return line.toString("ISO-8859-1");
    }

    public static byte[] readAll(InputStream in) throws IOException {
        return Http.readAll(in);
    }
}
