package co.com.velrovio.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistroWindows {
	
	private String regexpTipoRegistro="(REG_BINARY|"
	+"REG_DWORD|"
	+"REG_DWORD_LITTLE_ENDIAN|"
	+"REG_DWORD_BIG_ENDIAN|"
	+"REG_EXPAND_SZ|"
	+"REG_LINK|"
	+"REG_MULTI_SZ|"
	+"REG_NONE|"
	+"REG_QWORD|"
	+"REG_QWORD_LITTLE_ENDIAN|"
	+"REG_SZ)";
	
	public final String leerRegistro(String ruta,String variable){
		Process proceso;
		try {
			proceso=Runtime.getRuntime().exec("reg query \"" + ruta + "\" /v /f "+variable+" /s");
			StreamReader sr=new StreamReader(proceso.getInputStream());
			sr.start();
			sr.join();
			proceso.waitFor();
			return hallarPrimerMatch(sr.getResultado());
		} catch (Exception e) {
			return null;
		}
	}
	
	/*
	 * En la salida de "reg query" el valor de la variable aparece a
	 * continuacion de su tipo de registro; se toma el texto que sigue al
	 * primer tipo encontrado hasta el final de esa linea
	*/
	
	private String hallarPrimerMatch(String str){
		Pattern pattern;
		Matcher matcher;
	
		pattern=Pattern.compile(regexpTipoRegistro);
		matcher=pattern.matcher(str);
		matcher.find();
		str=str.substring(matcher.end());
		
		pattern=Pattern.compile("\\R");
		matcher=pattern.matcher(str);
		matcher.find();
		str=str.substring(0, matcher.start()).trim();
		return str;
	}
	
	static class StreamReader extends Thread {
		private InputStream entrada;
		private StringWriter escritor;

			public StreamReader(InputStream in){
				this.entrada = in;
				escritor = new StringWriter();
			}

			public void run() {
				int c;
				try {
					while ((c = entrada.read()) != -1)
						escritor.write(c);
				} catch (IOException e) {}
			}

			public String getResultado(){
				return escritor.toString();
			}
	}
}
