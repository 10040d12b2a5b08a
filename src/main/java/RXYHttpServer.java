/*
 * Runs an embedded HTTP server on the configured port, where one handler parses each request's
 * query string, POST body and cookies, then routes it. A request is passed to the API object when
 * its path equals the configured API URL, and to the admin object otherwise. The static helpers
 * write the replies: a text string, a resource file, a 303 redirect or the 404 page. The server
 * starts before those two objects are assigned, so requests arriving in that gap see null fields
 * and get the not-found page.
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RXYHttpServer 
{
	HttpServer httpServer = null;			//HTTP

	RXYHttpApiServer apiServer = null;		//API
	RXYHttpAdminServer adminServer = null;	//административный интерфейс
	
	/**
	 * Any failure to create or bind the server ends the whole process with status -1 instead of
	 * leaving a half-built object.
	 */
	RXYHttpServer()
	{
		int port = RXYSettings.Http_Port;

		try {
			httpServer = HttpServer.create();
		} catch (IOException e) {
			System.out.println(" ERROR. Http Server did not create. "+e.getMessage());
			// exit
			System.exit(-1);
		}
	
		try {
			// A backlog of 0 lets the system choose the queue length for pending connections.
			httpServer.bind(new InetSocketAddress(port), 0); 	// слушаем вебсервер на порту из настроек
		} catch (IOException e) {
			System.out.println(" ERROR. Http Server did not bind. "+e.getMessage());
			// exit
			System.exit(-1);
		}
	      
		AdminServerHandler handler = new AdminServerHandler(this);
		httpServer.createContext("/", handler);
		
		httpServer.setExecutor(null); // creates a default executor
		httpServer.start();
		
		// These fields stay null when the feature is disabled in settings, and the handler answers
		// with the 404 page in that case.
		if (RXYSettings.Admin_Enable) adminServer = new RXYHttpAdminServer();
		if (RXYSettings.Api_Enable) apiServer = new RXYHttpApiServer();
		
		System.out.println(" Http Server started on port "+port);
	}

	// остановить веб сервер
	public void stop() 
	{
		// A delay of 0 closes the server at once without waiting for exchanges in progress.
		httpServer.stop(0);
	}
	//получаем ресурс файла, отправляем по сети
	static void sendResourceFile(HttpExchange exchange, String fileName, String type)
	{
		// Add the response headers
		exchange.getResponseHeaders().set("Content-Type", type);
		try
		{
			// Resources are looked up through the class of the object held in
			// MainClass.httpServer, so the name is resolved relative to that class.
			InputStream is = MainClass.httpServer.getClass().getResourceAsStream(fileName);	// inside jar
			// The response length is announced from available(), and the loop that follows copies
			// the stream one byte at a time.
			exchange.sendResponseHeaders(200, is.available()); 
			OutputStream os = exchange.getResponseBody();
			int b;
			while((b = is.read()) >= 0) os.write(b);
			os.close();
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	//отправляем строку по сети
	static void sendText(HttpExchange exchange, String text, String type)
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		try {
			// The length must be counted in encoded bytes, not characters: "é" is one char but two
			// UTF-8 bytes.
			byte[] bytes = text.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream os = exchange.getResponseBody();
			os.write(bytes);
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	static void sendRedirect(HttpExchange exchange, String location)
	{
		try {
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.add("Content-Length", "0");
			responseHeaders.add("Location", location);
			// A length of -1 tells the server that no body follows the headers.
			exchange.sendResponseHeaders(303, -1); 
			OutputStream os = exchange.getResponseBody();
			os.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
	}

	static void sendPageNotFound(HttpExchange exchange)
	{
		try {
			// Same copy as sendResourceFile but with status 404, and no Content-Type header is
			// set.
			InputStream is = MainClass.httpServer.getClass().getResourceAsStream("PageNotFound.txt");
			exchange.sendResponseHeaders(404, is.available());
			OutputStream os = exchange.getResponseBody();
			int b;
			while((b = is.read()) >= 0) os.write(b);
			os.close();
			is.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	//читаем из ресурсов
	static String readFromResource(String fileName)
	{
		String s = "";

		byte[] buffer = new byte[1024];
		int count = 0;
		ByteArrayOutputStream data = new ByteArrayOutputStream();	// декодируем целиком, а не по частям

		try 
		{
			InputStream f = MainClass.httpServer.getClass().getResourceAsStream(fileName);
			while ((count = f.read(buffer)) > 0)
			{
				data.write(buffer, 0, count);
			}
			s = data.toString("UTF-8");
			f.close();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		// Returns "" if the resource cannot be read.
		return s;
	}

	//MD5 хэш строки в шестнадцатеричном виде
	static String MD5(String text) 
	{
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() without a charset encodes with the platform default.
			byte[] array = md.digest(text.getBytes());
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; ++i) {
				// OR-ing 0x100 forces three hex digits so substring(1,3) keeps two zero-padded
				// ones: byte 0x0A gives 0x10A, then "10a", then "0a".
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return null;
	}
	
	// AdminServerHandler: handle вызывается для каждого запроса
	// к базовому URI и передаёт его API или веб-интерфейсу
	static class AdminServerHandler implements HttpHandler 
	{
		RXYHttpServer httpServer;
		
		AdminServerHandler(RXYHttpServer httpServer)
		{
			this.httpServer = httpServer;
		}

		/**
		 * Splits "name=value" pairs on the divider: "a=1&b=2" gives a="1", then b="2" from the
		 * tail after the loop. Empty input or text without '=' gives an empty map. Names are
		 * trimmed and values are not. Nothing is URL-decoded. A repeated name keeps its last
		 * value. s = pos + 1 assumes a one-character divider.
		 */
		Map<String, String> decodeValues(String body, String divider)
		{
			int s = 0;
			Map<String, String> values = new HashMap<String, String>();
			String name;
			while (true)
			{
				int pos = body.indexOf("=", s);
				if (pos < 0) return values;
				name = body.substring(s, pos).trim();
				s = pos + 1;
				pos = body.indexOf(divider, s);
				// No divider is left, so the current pair is the last one and its value runs to
				// the end of the body.
				if (pos < 0) break;
				
				String value = body.substring(s, pos);
				s = pos + 1;
				
				values.put(name, value);
			} 
			String value;
			if (s < body.length()) value = body.substring(s); else value = "";
			values.put(name, value);
			return values;
		}

		
		@Override
		public void handle(HttpExchange exchange) 
				throws IOException 
		{
			Map<String, String> getValues = new HashMap<String, String>();		//переменные GET запроса
			Map<String, String> postValues = new HashMap<String, String>();		//переменные POST запроса
			Map<String, String> cookiesValues = new HashMap<String, String>();	//значение Cookies которые пришли с клиента
			String postString = "";												//строка с POST данными
			
			//получаем Uri
			String uri = exchange.getRequestURI().toString();
			//получаем заголовок из interface HttpExchange
			Headers headers = exchange.getRequestHeaders();
			
			int pos = uri.indexOf("?");
			if (pos>=0) //если есть строка запроса после знака '?'
			{
				String body = uri.substring(pos+1);
				uri = uri.substring(0,pos);	
				// Query values are parsed from the raw URI, so they are still percent-encoded.
				getValues = decodeValues(body, "&"); // разбираем GET значения
			}

			//если это POST запрос декодируем
			if (exchange.getRequestMethod().equals("POST"))
			{
				//получаем поток тела запроса и его длину из заголовка
				InputStream inputStream = exchange.getRequestBody();
				List<String> listLength = headers.get("content-length");
				if (listLength!=null)
					if (listLength.size()>0)
					{
						// A non-numeric Content-Length throws NumberFormatException out of handle.
						int length = Integer.valueOf(listLength.get(0));
						//считываем данные тела запроса частями, не более указанной длины
						ByteArrayOutputStream data = new ByteArrayOutputStream();
						byte[] buf = new byte[1024];
						int remaining = length;
						int count;
						// Reading stops after the declared length or at end of stream, whichever
						// comes first.
						while ((remaining > 0) && ((count = inputStream.read(buf, 0, Math.min(buf.length, remaining))) > 0))
						{
							data.write(buf, 0, count);
							remaining -= count;
						}
						// Bytes are decoded with the platform default charset.
						String body = new String(data.toByteArray());
						
						List<String> contentType = headers.get("content-type");
						if (contentType!=null)
						{
							// contains() compares whole header values, so a type carrying
							// parameters, such as "; charset=UTF-8", falls through to postString.
							if (contentType.contains("application/x-www-form-urlencoded"))
							{
								postValues = decodeValues(body, "&");
							}
							else postString = body;
						}
						else postString = body;
					}
			}
			//если записаны значения COOKIES, получаем их
			List<String> cookieList = headers.get("Cookie");
			if (cookieList!=null)
			{
				if (cookieList.size()>0)
				{
					String cookies = cookieList.get(0);
					// Only the first Cookie header is parsed. The ';' divider leaves a leading
					// space on the next name, which decodeValues trims.
					cookiesValues = decodeValues(cookies, ";");
				}
			}
	
			//////////////////////////////////////////////////////////////apiServer
			
			if (uri.equals(RXYSettings.Api_URL))
			{
				// The API receives only the raw body: form-encoded POST data and the query and
				// cookie maps are not passed to it.
				if (httpServer.apiServer!=null)
				{
					httpServer.apiServer.handle(exchange, postString);
				}
				else sendPageNotFound(exchange);
			}
			
			//////////////////////////////////////////////////////////////web interface

			else
			{
				if (httpServer.adminServer!=null)
				{
					// Every other path, including "/", goes to the admin interface with all three
					// parsed maps.
					httpServer.adminServer.handle(exchange, uri, getValues, postValues, cookiesValues);
				}
				else sendPageNotFound(exchange);
			}

	    }
	}
	
}
