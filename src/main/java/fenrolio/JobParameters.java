package fenrolio;

/**
 * Specify everything necessary for execution of a job (Non-immutable descendants
 * are prohibited)
 */
public interface JobParameters extends java.io.Serializable {
    
}
