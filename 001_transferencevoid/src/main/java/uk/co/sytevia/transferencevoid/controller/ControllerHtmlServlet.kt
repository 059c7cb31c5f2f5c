/*
 * Answers every GET request with status 200 and the text of the internal html/controller.html
 * file, whatever path or parameters the request carries.
 */
package uk.co.sytevia.transferencevoid.controller

import com.badlogic.gdx.Gdx

import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

class ControllerHtmlServlet : HttpServlet() {

    override fun doGet(req: HttpServletRequest, resp: HttpServletResponse) {
        resp.status = 200
        resp.contentType = "text/html"
        resp.writer.write(Gdx.files.internal("html/controller.html").readString())
    }
}
