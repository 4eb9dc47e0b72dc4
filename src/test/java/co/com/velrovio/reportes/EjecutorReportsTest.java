package co.com.velrovio.reportes;

import static org.junit.jupiter.api.Assertions.*;

import co.com.velrovio.util.RegistroWindows;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/*
 * Pruebas del programa con los sustitutos de stubs/ (reg y RWRUN60), que el
 * pom pone primero en el PATH junto con REGISTRO_WINDOWS y RWRUN60_LOG
*/
public class EjecutorReportsTest {
	private static final String CLAVE_64="HKLM\\SOFTWARE\\WOW6432Node\\ORACLE";
	private static final String CONEXION="OWcVMiMBZUxYeyIrLhEdBTp8ER4JZxMm";
	private static final String GUI=" PARAMFORM=NO BATCH=NO DESTYPE=SCREEN MODE=BITMAP P_ANIO=\"2026\" P_NOMBRE=\"Ana Perez\"";
	/**
	 * Both paths are read from the environment once, when the class loads, so the build must
	 * define both variables.
	 */
	private static final Path REGISTRO=Paths.get(System.getenv("REGISTRO_WINDOWS"));
	private static final Path LOG=Paths.get(System.getenv("RWRUN60_LOG"));

	@TempDir
	Path carpeta;

	@BeforeEach
	void limpiarLog() throws Exception{
		// Each test then sees only its own run in the log.
		Files.deleteIfExists(LOG);
	}

	private static String peticion(String nombre){
		return "{\"reporte\":\"INFORME\",\"conexion\":\""+CONEXION+"\",\"parametros\":["
			+ "{\"parametro\":\"P_ANIO\",\"valor\":\"2026\"},{\"parametro\":\"P_NOMBRE\",\"valor\":\""+nombre+"\"}]}";
	}

	/**
	 * Files.write replaces the whole file, so after each call the registry holds only the given
	 * lines: key, value name, type and data, separated by tabs.
	 */
	private static void registro(String linea) throws Exception{
		Files.write(REGISTRO, (linea+"\n").getBytes(StandardCharsets.UTF_8));
	}

	private void reportesPath(String... carpetas) throws Exception{
		String ruta="";
		for(String c:carpetas){
			// Folders are joined with ';', so "a","b" gives "<tmp>\a;<tmp>\b".
			ruta+=(ruta.isEmpty() ? "" : ";")+carpeta.resolve(c);
		}
		registro(CLAVE_64+"\tREPORTS60_PATH\tREG_SZ\t"+ruta);
	}

	private void reporte(String archivo) throws Exception{
		// The file stays empty; only its existence is checked.
		Files.createFile(carpeta.resolve(archivo));
	}

	private static String lineaRwrun60() throws Exception{
		// Polls up to 100 times, 100 ms apart (about 10 s), until the log has a line. If it never
		// does, readAllLines or get(0) throws and the test fails.
		for(int i=0;i<100 && !(Files.exists(LOG) && Files.readAllLines(LOG).size()>0);i++){
			Thread.sleep(100);
		}
		return Files.readAllLines(LOG).get(0);
	}

	private static void ejecutar(String peticion) throws Exception{
		Main.main(new String[]{peticion});
	}

	/* Ejecuta la peticion, espera su dialogo y lo cierra; devuelve titulo y mensaje */
	private static String[] dialogo(String peticion) throws Exception{
		// The request runs on its own thread so this thread can find and close the dialog. An
		// exception there ends only that thread.
		Thread hilo=new Thread(() -> {
			try {
				ejecutar(peticion);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		hilo.start();
		for(int i=0;i<100;i++){
			// Checks every window each 100 ms for about 10 s and reads the first JDialog that is
			// showing.
			for(Window ventana:Window.getWindows()){
				if(ventana instanceof JDialog && ventana.isShowing()){
					JDialog dialogo=(JDialog)ventana;
					// Assumes the first component of the content pane is the JOptionPane that
					// holds the message.
					JOptionPane panel=(JOptionPane)dialogo.getContentPane().getComponent(0);
					String[] leido={dialogo.getTitle(), String.valueOf(panel.getMessage())};
					// Closing the dialog lets the program's thread go on; join waits up to 10 s
					// for it to end.
					dialogo.dispose();
					hilo.join(10000);
					return leido;
				}
			}
			Thread.sleep(100);
		}
		// fail always throws, and its generic return type lets it stand here as the return value.
		return fail("No se abrio ningun dialogo");
	}

	@Test
	void peticionEjecutaReporte() throws Exception{
		reportesPath("reportes");
		reporte("reportes\\INFORME.REP");
		ejecutar(peticion("Ana Perez"));
		// The expected line is the connection as the program converts it, then the folder that
		// holds the report plus the file name, then fixed screen options, then the parameters in
		// request order.
		assertEquals("USERID=scott/tiger@orcl MODULE="+carpeta.resolve("reportes")+"\\INFORME.REP"+GUI, lineaRwrun60());
	}

	@Test
	void reporteEnNingunaCarpeta() throws Exception{
		reportesPath("reportes");
		// No folder holds INFORME, so the program shows an error and never starts RWRUN60.
		assertEquals("Ejecucion de reporte", dialogo(peticion("Ana Perez"))[0]);
		assertFalse(Files.exists(LOG));
	}

	@Test
	void variableNoDefinida() throws Exception{
		registro(CLAVE_64+"\tOTRA_VARIABLE\tREG_SZ\tx");
		String[] leido=dialogo(peticion("Ana Perez"));
		assertEquals("Definicion de variables de entorno", leido[0]);
		assertTrue(leido[1].startsWith("La variable REPORTS60_PATH del registro de windows"), leido[1]);
	}

	@Test
	void sinArgumento(){
		EjecutorReportsException e=assertThrows(EjecutorReportsException.class, () -> Main.main(new String[0]));
		assertEquals("No se recibieron datos para la ejecucion del reporte reports", e.getMessage());
	}

	@Test
	void primeraCarpetaConElReporteYFormato() throws Exception{
		// una carpeta vacia en la lista (;;) se salta
		registro(CLAVE_64+"\tREPORTS60_PATH\tREG_SZ\t"+carpeta.resolve("vacia")+";;"+carpeta.resolve("b")+";"+carpeta.resolve("c"));
		// The folder "vacia" is never created. Folder b wins because it comes before c, even
		// though b only has the .RDF file.
		reporte("b\\INFORME.RDF");
		reporte("c\\INFORME.REP");
		ejecutar(peticion("Ana Perez"));
		assertEquals("USERID=scott/tiger@orcl MODULE="+carpeta.resolve("b")+"\\INFORME.RDF"+GUI, lineaRwrun60());

		Files.delete(LOG);
		// Once b holds both files, the .REP file is chosen over the .RDF file.
		reporte("b\\INFORME.REP");
		ejecutar(peticion("Ana Perez"));
		assertEquals("USERID=scott/tiger@orcl MODULE="+carpeta.resolve("b")+"\\INFORME.REP"+GUI, lineaRwrun60());
	}

	@Test
	void valorConComillaRechazado() throws Exception{
		reportesPath("reportes");
		reporte("reportes\\INFORME.REP");
		// la comilla va al final: la conexion se sigue decodificando a scott/tiger@orcl
		assertEquals("Ejecucion de reporte", dialogo(peticion("Ana Perez\\\""))[0]);
		assertFalse(Files.exists(LOG));
	}

	@Test
	@Timeout(10)
	void leerRegistroDevuelveElValor() throws Exception{
		// The expected value is the data of the REG_EXPAND_SZ line, with its spaces kept.
		registro(CLAVE_64+"\tREPORTS60_PATH\tREG_SZ\tC:\\otra\n"
			+ "HKLM\\SOFTWARE\\ORACLE\\HOME0\tREPORTS60_PATH\tREG_EXPAND_SZ\tC:\\Finanzas;D:\\mas reportes");
		assertEquals("C:\\Finanzas;D:\\mas reportes", new RegistroWindows().leerRegistro("HKLM\\SOFTWARE\\ORACLE", "REPORTS60_PATH"));

		// un valor mas largo que el bufer de la tuberia de reg
		String largo=String.join(";", Collections.nCopies(8000, "D:\\reportes"));
		registro("HKLM\\SOFTWARE\\ORACLE\tREPORTS60_PATH\tREG_SZ\t"+largo);
		assertEquals(largo, new RegistroWindows().leerRegistro("HKLM\\SOFTWARE\\ORACLE", "REPORTS60_PATH"));
	}
}
