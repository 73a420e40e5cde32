/*
 * Gives the test servlets shared behaviour: headers that stop caching, and streaming of a named
 * file into the response. A subclass doGet first calls setsHeaderAndDateHeaderInResponse, then
 * sets fileName and calls createOutputStream, which locates the file through createFile.
 */
package org.ow2.petals.microkernel.jbi.management.task.download.jetty.servlets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class InformationsForAllServlet extends HttpServlet {

    
    private static final long serialVersionUID = -2907062744149926108L;
    /**
     * Read by createFile, so it must be set before createOutputStream is called.
     */
    public String fileName;

    public void setsHeaderAndDateHeaderInResponse(HttpServletResponse resp){
        resp.setHeader("Cache-Control", "no-cache");
        resp.setHeader("Pragma", "no-cache");
        // A date value of 0 is the epoch, so the response is already expired.
        resp.setDateHeader("Expires", 0);
    }

    /**
     * Any failure while opening or copying is wrapped in a ServletException; both streams are
     * closed in finally, so the returned stream is already closed.
     */
    public OutputStream createOutputStream(HttpServletResponse resp) throws IOException, ServletException{
        OutputStream output = resp.getOutputStream();
            InputStream inputStream = null;
            try {

                inputStream = new FileInputStream(createFile());
                IOUtils.copy(inputStream, output);
                output.flush();
            } catch (final Exception e) {
                throw new ServletException("Can't read file content", e);
            } finally {
                if(output != null){
                    output.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }

        return output;
    }

    // The file is looked up in the "work" directory next to the class path root
    private File createFile(){
        String baseDirPath =getClass().getResource(".").getPath();
        // For example, if "." resolves to /app/classes/org/ow2/petals/.../servlets/, cutting at
        // the package path leaves /app/classes/, and the file becomes
        // /app/classes/work/test-contentType.zip.
        baseDirPath = baseDirPath.substring(0, baseDirPath.lastIndexOf(getClass().getPackage().getName().replace('.', '/')));
        return new File(URI.create("file:"+baseDirPath+"work/"+fileName));
    }


}
