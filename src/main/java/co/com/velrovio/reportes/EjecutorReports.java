/*
 * Launches the Oracle Reports runtime (RWRUN60) from a JSON request. ejecutar reads REPORTS60_PATH
 * from the Windows registry, searches its semicolon-separated directories for the report file, and
 * then ejecutarReports builds a single command line. The user id comes from getConexion, which
 * reverses an XOR-and-shift encoding keyed on the report parameters, and getParametros supplies
 * the parameter list. Every value is checked by validarArgumento, and failures show only as Swing
 * dialogs.
 */
package co.com.velrovio.reportes;

import co.com.velrovio.util.RegistroWindows;

import java.io.File;

import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;

public class EjecutorReports {
	/**
	 * The code reads the string keys reporte and conexion, plus the array parametros, whose
	 * non-null entries are objects with string fields parametro and valor.
	 */
	private JsonObject parametros;
	
	private final String COMANDO_REPORTS="RWRUN60";
	private final String COMANDO_REPORTE="MODULE";
	private final String COMANDO_USUARIO="USERID";
	private final String PARAMETROS_GUI="PARAMFORM=NO BATCH=NO DESTYPE=SCREEN MODE=BITMAP";
	
	private final String REPORTE_PARAMETRO="reporte";
	private final String REPORTE_CONEXION="conexion";
	
	private final String PARAM_REP_PARAMETRO="parametros";
	
	private final String VAR_RUTA="REPORTS60_PATH";
	private final String RUTA_REGISTRY_32="HKLM\\SOFTWARE\\ORACLE";
	private final String RUTA_REGISTRY_64="HKLM\\SOFTWARE\\WOW6432Node\\ORACLE";
	
	public EjecutorReports(JsonObject parametros){
		this.parametros=parametros;
	}
		
	/**
	 * Uses the 64-bit registry view when PROCESSOR_ARCHITECTURE ends in 64, as AMD64 does. It
	 * returns null when RegistroWindows cannot read the value, and ejecutar then shows the
	 * definition dialog.
	 */
	private String leerReportsPath(){
		String arquitectura=System.getenv("PROCESSOR_ARCHITECTURE");
		RegistroWindows registro=new RegistroWindows();
		if (arquitectura.matches(".*64")){
			return registro.leerRegistro(RUTA_REGISTRY_64, VAR_RUTA);
		}else{
			return registro.leerRegistro(RUTA_REGISTRY_32, VAR_RUTA);
		}
	}
	
	/**
	 * The command is RWRUN60 USERID=conn MODULE=dir+report.ext, then the GUI flags and the
	 * parameters, so ruta must already end in a backslash. Any exception, including a rejected
	 * argument, yields false. The process is not waited for.
	 */
	private boolean ejecutarReports(String ruta, String formato) {
		try {
			Runtime.getRuntime().exec(COMANDO_REPORTS + " "
					+ COMANDO_USUARIO + "="+ this.validarArgumento(this.getConexion(), false) + " "
					+ COMANDO_REPORTE+"=" + ruta + this.validarArgumento(this.getReporte(), false) + "."+formato+" "
					+ PARAMETROS_GUI + " "
					+ this.getParametros());
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public void ejecutar(){
		String rutas=leerReportsPath();
		if (rutas!=null){
			File archivoReporteRep;
			File archivoReporteRdf;
			
			int i=0;
			int encontrados=0;
			boolean rdf=false;
			// Example: C:\a;;D:\b\ gives C:\a, an empty entry that is skipped, and D:\b\. The
			// first directory holding the report wins, and .REP is tried before .RDF in each one.
			String[] paths=rutas.split(";");
			
			while(i<paths.length){
				if(paths[i].isEmpty()){
					i++;
					continue;
				}
				if(paths[i].charAt(paths[i].length()-1)!='\\'){
					paths[i]=paths[i]+"\\";
				}
				archivoReporteRep=new File(paths[i]+this.getReporte()+".REP");
				archivoReporteRdf=new File(paths[i]+this.getReporte()+".RDF");
				if((archivoReporteRep.exists()) && (!archivoReporteRep.isDirectory())){
					encontrados++;
					break;
				}if((archivoReporteRdf.exists()) && (!archivoReporteRdf.isDirectory())){
					encontrados++;
					rdf=true;
					break;
				}
				i++;
			}
			
			if(encontrados==0){
				this.mensajeError();
				return;
			}
			
			// A match breaks the loop with i still at the matching directory, so paths[i] is the
			// directory to run from.
			boolean exito;
			if(rdf){
				exito=ejecutarReports(paths[i],"RDF");	
			}else{
				exito=ejecutarReports(paths[i],"REP");
			}
			if (!exito){
				this.mensajeError();
			}
		}else{
			JOptionPane.showMessageDialog(null, "La variable "+VAR_RUTA+" "
			+ "del registro de windows no se encuentra definida en Oracle. "
			+ "Si ya fue definida y ha interpretado el reporte desde el navegador "
			+ "por favor reinicie el navegador e intente de nuevo", "Definicion de variables de entorno", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	private void mensajeError(){
		JOptionPane.showMessageDialog(null, "No se ha podido ejecutar "
			+ "el reporte. Verifique que su reporte este en alguno "
			+ "de los directorios definidos en la variable "
			+ "del registro de windows "+VAR_RUTA, 
			"Ejecucion de reporte", JOptionPane.INFORMATION_MESSAGE);
	}
	
	private String getReporte(){
		return this.parametros.getString(REPORTE_PARAMETRO);
	}
	
	/**
	 * Counts by length difference: PAIS is 4 long and PS is 2, so the result is 2. Only uppercase
	 * vowels are counted.
	 */
	private int cuentaVocalesMayuscula(String str){
		return str.length()-str.replace("A","").replace("E", "").replace("I", "").replace("O", "").replace("U", "").length();
	}
	
	/**
	 * Concatenates parametro and then valor for each non-null entry, in array order, so {ID, 7}
	 * and {N, X} give ID7NX.
	 */
	private String generaLlave(){
		JsonArray parametrosReporte=this.parametros.getJsonArray(PARAM_REP_PARAMETRO);
		JsonObject parametroReporte;
		String llave="";
		for(int i=0;i<parametrosReporte.size();i++){
			if(!parametrosReporte.isNull(i)){
				parametroReporte=parametrosReporte.getJsonObject(i);
				llave+=parametroReporte.getString("parametro")+parametroReporte.getString("valor");
			}
		}
		return llave;
	}
	
	/*
	 * Los bytes de Java son signados; los valores no positivos se
	 * desplazan sumando 256 para obtener un entero positivo
	*/
	private int convierteByteAInt(byte x){
		if (x>0){
			return x;
		}else{
			return x+256;
		}
	}
	
	private String getConexion(){
		byte[] conexionOfuscada=Base64.decodeBase64(parametros.getString(REPORTE_CONEXION).getBytes());
		byte[] conexionBase64=new byte[conexionOfuscada.length];
		byte[] llave=this.generaLlave().getBytes();
		int n;
		/*
		 * Se cuenta el numero de vocales mayusculas de la llave; dicho
		 * numero se resta al valor de cada caracter de la conexion
		*/
		n=this.cuentaVocalesMayuscula(new String(llave));
			
		for (int i=0;i<conexionOfuscada.length;i++){
			// Key bytes repeat cyclically: with a 3-byte key, byte 4 uses key byte 1.
			conexionBase64[i]=(byte)(conexionOfuscada[i]^llave[i%llave.length]);
		}
			
		/*
		 * Cada byte se convierte a entero positivo, se le resta el numero
		 * de vocales y el resultado se agrega como caracter
		*/
		String conexionFinalCodificada="";
		for(int i=0;i<conexionBase64.length;i++){
			// Example: an XOR result of -56 becomes 200, and with n=1 the character appended is
			// 199. The resulting text is then Base64-decoded.
			conexionFinalCodificada+=(char)(this.convierteByteAInt(conexionBase64[i])-n);
		}
		return new String(Base64.decodeBase64(conexionFinalCodificada));
	}
	
	/**
	 * Builds name="value" pairs, each followed by a space, such as ID="A B". Names may not contain
	 * whitespace, but values may, because they are quoted.
	 */
	private String getParametros(){
		JsonArray parametrosReporte=this.parametros.getJsonArray(PARAM_REP_PARAMETRO);
		JsonObject parametroReporte;
		String parametros="";
		for(int i=0;i<parametrosReporte.size();i++){
			if(!parametrosReporte.isNull(i)){
				parametroReporte=parametrosReporte.getJsonObject(i);
				parametros+=this.validarArgumento(parametroReporte.getString("parametro"), false)+"="
						+"\""+this.validarArgumento(parametroReporte.getString("valor"), true)+"\" ";
			}
		}
		return parametros;
	}
	
	/**
	 * Returns the input unchanged, or throws IllegalArgumentException on a double quote, an ISO
	 * control character, or whitespace when admiteEspacios is false.
	 */
	private String validarArgumento(String valor, boolean admiteEspacios){
		for(int i=0;i<valor.length();i++){
			char c=valor.charAt(i);
			if(c=='"' || (!admiteEspacios && Character.isWhitespace(c)) || Character.isISOControl(c)){
				throw new IllegalArgumentException("Argumento no valido para el reporte");
			}
		}
		return valor;
	}
}
