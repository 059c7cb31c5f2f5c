/*
 * Serves script files from the internal js directory, with the request's path info as the file
 * name under it, and answers with an empty 404 when that path contains "..".
 */
package uk.co.sytevia.transferencevoid.controller

import com.badlogic.gdx.Gdx

import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class ControllerJsServlet : HttpServlet() {

    override fun doGet(req: HttpServletRequest, resp: HttpServletResponse) {
        // Only serve files from inside the js directory
        if (req.pathInfo?.contains("..") == true) {
            resp.status = 404
            return
        }
        resp.status = 200
        resp.contentType = "application/javascript"
        resp.writer.write(Gdx.files.internal("js/" + req.pathInfo).readString())
    }
}
