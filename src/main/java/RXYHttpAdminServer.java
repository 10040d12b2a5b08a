/*
 * Serves the admin web pages: login, logout, the device table and token changes. Login checks the
 * decoded form values against the configured login and password and sets a session cookie. Every
 * other route except logout redirects to /login unless a password is configured and the cookie
 * matches. Change routes pass the path without its slash as the command, with the decoded token,
 * to deviceList.change and return to the table.
 */
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class RXYHttpAdminServer 
{
	static String COOKIE_NAME = "session";

	// веб-интерфейс: вход, список устройств и изменение токенов
	void handle(HttpExchange exchange, String uri, Map<String, String> getValues, Map<String, String> postValues, Map<String, String> cookiesValues)
	{
		// The session value is the MD5 of login and password, recomputed each request, so changing
		// either setting invalidates issued cookies.
		String session = RXYHttpServer.MD5(RXYSettings.Admin_Login + RXYSettings.Admin_Password);
		
		if (uri.equals("/login"))
		{
			// Any method other than POST gets the form itself.
			if (!exchange.getRequestMethod().equals("POST"))
			{
				RXYHttpServer.sendResourceFile(exchange, "login.html", "text/html; charset=utf-8");
			}
			else if (decode(postValues.get("login")).equals(RXYSettings.Admin_Login) && decode(postValues.get("password")).equals(RXYSettings.Admin_Password))
			{
				// Path=/ makes the browser send the cookie with every route; HttpOnly hides it
				// from page scripts.
				exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + session + "; Path=/; HttpOnly");
				RXYHttpServer.sendRedirect(exchange, "/");
			}
			else RXYHttpServer.sendRedirect(exchange, "/login");
		}
		else if (uri.equals("/logout"))
		{
			// Max-Age=0 tells the browser to delete the cookie.
			exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=; Path=/; Max-Age=0");
			RXYHttpServer.sendRedirect(exchange, "/login");
		}
		else if (RXYSettings.Admin_Password == null || !session.equals(cookiesValues.get(COOKIE_NAME)))
		{
			// With no password configured, even a matching cookie is sent back to login.
			RXYHttpServer.sendRedirect(exchange, "/login");
		}
		else if (uri.equals("/"))
		{
			sendDevicesPage(exchange);
		}
		else if (uri.equals("/add") || uri.equals("/remove") || uri.equals("/enable") || uri.equals("/disable"))
		{
			// For example /disable becomes the command "disable"; the message change returns is
			// not shown, the browser just goes back to the table.
			MainClass.deviceList.change(uri.substring(1), decode(postValues.get("token")));
			RXYHttpServer.sendRedirect(exchange, "/");
		}
		else RXYHttpServer.sendPageNotFound(exchange);
	}

	void sendDevicesPage(HttpExchange exchange)
	{
		StringBuilder rows = new StringBuilder();
		for (RXYDevice device : MainClass.deviceList.list)
		{
			// Each row's forms carry its own token, so a button acts on that row.
			String hidden = "<input type=\"hidden\" name=\"token\" value=\"" + device.token + "\">";
			rows.append("<tr><td>" + device.token + "</td><td>" + yesNo(device.disabled) + "</td><td>" + yesNo(device.deviceClient != null)
				+ "</td><td>" + yesNo(device.isUsed()) + "</td><td>" + date(device.lastConnectedTime) + "</td><td>" + date(device.lastUsedTime) + "</td><td>"
				+ "<form method=\"post\" action=\"/" + (device.disabled ? "enable" : "disable") + "\">" + hidden + "<button>" + (device.disabled ? "Enable" : "Disable") + "</button></form>"
				+ "<form method=\"post\" action=\"/remove\">" + hidden + "<button>Remove</button></form></td></tr>\n");
		}
		// The template's placeholders are filled by plain text replacement.
		String page = RXYHttpServer.readFromResource("index.html")
			.replace("{version}", MainClass.VERSION)
			.replace("{started}", date(MainClass.startedTime))
			.replace("{devices}", rows);
		RXYHttpServer.sendText(exchange, page, "text/html; charset=utf-8");
	}

	static String yesNo(boolean value)
	{
		return value ? "yes" : "no";
	}

	static String date(long time)
	{
		// Zero stands for never, shown as a dash.
		if (time == 0) return "-";
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	// decodeValues не декодирует значения формы
	static String decode(String value)
	{
		if (value == null) return "";
		// Turns %xx sequences and + back into characters, so "pa%73s" becomes "pass".
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}
}
