/*
 * Checked exception with a fixed message, thrown by Main when it gets no arguments.
 */
package co.com.velrovio.reportes;

public class EjecutorReportsException extends Exception{
	public EjecutorReportsException(){
		super("No se recibieron datos para la ejecucion del reporte reports");
	}
}
