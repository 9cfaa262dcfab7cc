/*
 * Turns an exception's stack trace, including its causes, into a string for logging. The explicit
 * bean name keeps it apart from any application bean that would get the default name.
 */
package kh.gov.camdx.camdigikey.client.utility;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.springframework.stereotype.Component;

/**
 * The type Error log utility.
 *
 */
@Component("client_library_error_util")
public class ErrorLogUtility {
    /**
     * Gets the stack trace of the exception as text.
     *
     * @param exception the exception
     * @return the stack trace
     */
    public String getErrorStackTrace(Exception exception) {
        StringWriter stringWriter = new StringWriter();
        exception.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }
}
