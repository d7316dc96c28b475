// 替身：更新接口服务器（真实的取不到）。只用 JDK，只监听 127.0.0.1。
// 单独运行：java stubs/updateserver/UpdateServer.java <端口> <PublicKey> <IV> <数据目录>
// 带 RunTime=X 的请求：读数据目录里 X.json 这条版本记录（VersionNum、FilePath、VersionDes、FileSize、IfMustUpdate），
// 答 {"status":1,"data":"<记录经 AES/CBC/PKCS5（PublicKey 作密钥，IV 作向量）加密后的十六进制>"}；
// 没有这条记录答 {"status":0,"msg":"…"}。其它请求：数据目录里与路径同名的文件（FilePath 所指）。
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The key and IV strings are used as their UTF-8 bytes, so they must come to 16, 24 or 32 bytes
 * and 16 bytes; otherwise cipher setup throws and the reply is a 500 carrying the exception
 * message. File lookup keeps only the last segment of the request path, so /a/b.apk serves b.apk
 * from the data folder. Port 0 binds a free port, and main prints the port actually bound.
 */
public class UpdateServer {

    public static HttpServer start(int port, String key, String iv, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                String runTime = queryParam(exchange.getRequestURI().getRawQuery(), "RunTime");
                if (runTime != null) {
                    File record = new File(folder, runTime + ".json");
                    if (!record.isFile()) {
                        send(exchange, 200, "{\"status\":0,\"msg\":\"没有该运行环境的版本记录\"}".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                            new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
                    StringBuilder hex = new StringBuilder();
                    for (byte b : cipher.doFinal(Files.readAllBytes(record.toPath()))) {
                        hex.append(String.format("%02x", b));
                    }
                    send(exchange, 200, ("{\"status\":1,\"data\":\"" + hex + "\"}").getBytes(StandardCharsets.UTF_8));
                } else {
                    File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
                    if (file.isFile()) {
                        send(exchange, 200, Files.readAllBytes(file.toPath()));
                    } else {
                        send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static String queryParam(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(name) && kv.length == 2) {
                    return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println("更新服务器已启动：http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
