/*
 * Answers JSON API requests: checks the secret, then either lists the devices or forwards the
 * command and token to deviceList.change, and always replies with a result of ok or error plus a
 * message.
 */
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RXYHttpApiServer 
{
	// API: JSON запрос {"secret", "command", "token"}, JSON ответ
	void handle(HttpExchange exchange, String postString)
	{
		JSONObject answer = new JSONObject();
		String error = null;
		try
		{
			JSONObject request = new JSONObject(postString);
			String command = request.optString("command");
			// optString yields an empty string for a missing field, so a request without a secret
			// is refused before its command is looked at.
			if (!request.optString("secret").equals(RXYSettings.Api_Secret))
			{
				error = "wrong secret";
			}
			else if (command.equals("list"))
			{
				JSONArray devices = new JSONArray();
				for (RXYDevice device : MainClass.deviceList.list)
				{
					JSONObject item = new JSONObject();
					item.put("token", device.token);
					item.put("disabled", device.disabled);
					item.put("connected", device.deviceClient != null);
					item.put("used", device.isUsed());
					item.put("lastConnectedTime", device.lastConnectedTime);
					item.put("lastUsedTime", device.lastUsedTime);
					devices.put(item);
				}
				answer.put("devices", devices);
			}
			else error = MainClass.deviceList.change(command, request.optString("token"));
		}
		catch (JSONException e)
		{
			// Any JSONException thrown inside the try is reported this way.
			error = "request is not JSON";
		}
		if (error == null)
		{
			answer.put("result", "ok");
		}
		else
		{
			answer.put("result", "error");
			answer.put("message", error);
		}
		RXYHttpServer.sendText(exchange, answer.toString(), "application/json");
	}
}
