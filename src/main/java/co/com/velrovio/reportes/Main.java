/*
 * Parses the first command-line argument as a JSON object and passes it to
 * EjecutorReports.ejecutar. Extra arguments are ignored, and no argument at all raises
 * EjecutorReportsException.
 */
package co.com.velrovio.reportes;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class Main {
	public static void main(String[] args) throws EjecutorReportsException{
		JsonObject parametros;
		if(args.length>0){
			JsonReader jsonReader=Json.createReader(new StringReader(args[0]));
			parametros=jsonReader.readObject();
			jsonReader.close();
			new EjecutorReports(parametros).ejecutar();
		}else{
			throw new EjecutorReportsException();
		}
	}
}
