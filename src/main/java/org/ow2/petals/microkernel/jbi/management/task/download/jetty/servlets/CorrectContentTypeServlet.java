package org.ow2.petals.microkernel.jbi.management.task.download.jetty.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet answering Get with the test archive and a correct content type.
 */
public class CorrectContentTypeServlet extends InformationsForAllServlet {

    
    private static final long serialVersionUID = 3069362997017015761L;

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest
     * , javax.servlet.http.HttpServletResponse)
     */
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException,
            IOException {

        // Cache headers are set before the body is written, while the response is not yet
        // committed.
        setsHeaderAndDateHeaderInResponse(resp);

        resp.setContentType("application/zip");
        // The file is looked up under the work directory at the class path root. A missing file
        // becomes a ServletException.
        fileName="test-contentType.zip";
        //open an outputStream with the file
        createOutputStream(resp);
    }



}
