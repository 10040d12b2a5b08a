import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class RXYSettings 
{
	// Config file properties

	static String Folder = "";					// путь к файлу настроек
	static String Config_FileName = "config.cfg";		// имя файла с настройками

	static int Http_Port = 6380; 			 	// HTTP порт по умолчанию 6380
	static int DeviceServer_Port = 6376;		// DeviceServer порт по умолчанию 6376
	static int AppServer_Port = 6375;			// AppServer порт по умолчанию 6375
	
	static boolean Admin_Enable = true;			// включить или выключить веб-интерфейс
	static String Admin_Login = "admin";		// логин веб-интерфейса
	static String Admin_Password = null;		// пароль веб-интерфейса, только из файла настроек: без него вход закрыт

	static boolean Api_Enable = true;			// включить или отключить api интерфейс
	static String Api_URL = "/api/";			// URL для API  команд
	static String Api_Secret = null;			// секрет API, только из файла настроек: без него API закрыт

	static String Tokens_FileName = "tokens.cfg";	// имя файла с токенами
	
	static boolean Logs_Enable = true;			// включить или выключить запись логов
	static String Logs_Folder = "logs";			// где хранить файлы логов
	static int Logs_MaxFileSize = 32;			// максимальный размер файла логов

	
	static void setFolder(String folder)
	{
		if ((folder.length()>0)&&(!folder.substring(folder.length() - 1).equals("/"))&&(!folder.substring(folder.length() - 1).equals("\\")))
		{
			folder = folder+"/";
		}
		Folder = folder;
	}
	
	/**
	 * Загрузка настроек из файла
	 */
	static void loadFromFile()
	{
		boolean loaded=false;
		File file = new File(Folder+Config_FileName);
		if ((file.exists())&&(file.isFile()))
		{
			try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
				String line;
				while (( line = reader.readLine()) != null ) 
				{
					// вырезаем пробелы с начала и конца строки 
					line = line.trim();
					// не обрабатываем пустые строки
					if (line.isEmpty()) continue;
					// не обрабатываем комментарии
					if (line.charAt(0)=='#') continue;
					// ищем разделитель параметров '='
					int pos = line.indexOf("=");
					if (pos<=0) continue;
					// разбираем параметры
					String value = line.substring(pos+1).trim();
					String name = line.substring(0, pos).trim();
					if (name.equals("http.port"))
					{
						Http_Port = Integer.valueOf(value);
					}
					else
					if (name.equals("device.port"))
					{
						DeviceServer_Port = Integer.valueOf(value);
					}
					else
					if (name.equals("app.port"))
					{
						AppServer_Port = Integer.valueOf(value);
					}
					else						
					if (name.equals("admin.enable"))
					{
						Admin_Enable = getBooleanFromValue(value);
					}
					else
					if (name.equals("admin.login"))
					{
						Admin_Login = value;
					}
					else
					if (name.equals("admin.password"))
					{
						Admin_Password = value;
					}
					else
					if (name.equals("api.enable"))
					{
						Api_Enable = getBooleanFromValue(value);
					}
					else
					if (name.equals("api.url"))
					{
						Api_URL = "/"+value+"/";
					}
					else
					if (name.equals("api.secret"))
					{
						Api_Secret = value;
					}
					else
					if (name.equals("tokens.filename"))
					{
						Tokens_FileName = value;
					}
					else
					if (name.equals("logs.enable"))
					{
						Logs_Enable = getBooleanFromValue(value);
					}
					else
					if (name.equals("logs.folder"))
					{
						Logs_Folder = value;
					}
					else
					if (name.equals("logs.maxfilesize"))
					{
						Logs_MaxFileSize = Integer.valueOf(value);
					}
				}
				System.out.println(" Configuration file is loaded: "+Folder+Config_FileName);
				loaded=true;
			} catch (FileNotFoundException e) {
				System.out.println(" Configuration file is not open: "+Folder+Config_FileName);
			} catch (IOException e) {
				System.out.println(" Configuration file read error: "+Folder+Config_FileName);
			} catch (NumberFormatException e) {
				System.out.println(" Configuration file error, "+e.getMessage()+": "+Folder+Config_FileName);
			}
		}
		else
		{
			System.out.println(" Configuration file is missing: "+Folder+Config_FileName);
		}
		if (!loaded)
		{
			System.out.println(" Use default configuration");			
		}
	}

	static boolean getBooleanFromValue(String value) 
	{
		if (value.equals("1")) return true; else
		if (value.toLowerCase().equals("true")) return true; else
		if (value.toLowerCase().equals("yes")) return true; else
		if (value.toLowerCase().equals("ok")) return true;
		return false;
	}


	
}
