/*
 * Stand-in for the two web hosts that SmsSenderThread reaches and that cannot be had here: the
 * carrier's WAP page that sends a free SMS, and the ticker host. The emulator's JVM sends its
 * requests here as an HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 *
 * Start: java stubs/CarrierStub.java PORT FREE TICKER
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public final class CarrierStub
{
    public static void main(String[] args) throws IOException
    {
        free = Integer.parseInt(args[1]);
        final byte ticker[] = args[2].getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/wp/vi/tai-khoan/0/0/gui-tin-nhan-sms.htm", exchange -> smsPage(exchange));
        server.createContext("/tk.php", exchange -> answer(exchange, "text/plain", ticker));
        server.start();
    }

    private static void smsPage(HttpExchange exchange) throws IOException
    {
        String status = "";
        if(exchange.getRequestMethod().equals("POST"))
        {
            String number = "";
            String text = "";
            String pairs[] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&");
            for(int i = 0; i < pairs.length; i++)
            {
                int eq = pairs[i].indexOf('=');
                String name = URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8");
                String value = URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
                if(name.equals("idMsisdn"))
                    number = value;
                else
                if(name.equals("idContent"))
                    text = value;
            }
            if(free > 0 && number.length() > 0)
            {
                System.out.println("SMS to " + number + ": " + text);
                System.out.flush();
                free--;
                status = "<p>Đã gửi tin nhắn</p>";
            } else
            {
                status = "<p>Không gửi được tin nhắn</p>";
            }
        }
        String page = "<html><head><meta charset=\"utf-8\"/></head><body>" + status
            + "<form method=\"post\"><input type=\"hidden\" name=\"idIsCharge\" value=\"0\"/>"
            + "<input name=\"idMsisdn\"/><textarea name=\"idContent\"></textarea>"
            + "<input type=\"submit\" name=\"submit\" value=\"Gửi tin nhắn\"/></form>"
            + "<p>(Bạn còn " + free + " tin nhắn miễn phí)</p></body></html>";
        answer(exchange, "text/html; charset=utf-8", page.getBytes("UTF-8"));
    }

    private static void answer(HttpExchange exchange, String type, byte body[]) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static int free;
}
