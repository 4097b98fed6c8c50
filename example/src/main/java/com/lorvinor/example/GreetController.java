/*
 * Declares three handlers under the /greet prefix, joined to each method's mapping value into
 * paths such as /greet/hello, each using a different response style: a returned String sent as the
 * body, a ModelAndView forwarded to a JSP, and a method that writes the response itself. All three
 * read their input from request parameters.
 */
package com.lorvinor.example;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.lorvinor.mvc.entity.ModelAndView;
import com.lorvinor.mvc.entity.YockMvcAnnotation.Controller;
import com.lorvinor.mvc.entity.YockMvcAnnotation.RequestMapping;
import com.lorvinor.mvc.entity.YockMvcAnnotation.ResponseBody;
import com.lorvinor.mvc.entity.YockMvcAnnotation.ResponseDispatch;
import com.lorvinor.mvc.entity.YockMvcAnnotation.ResponseVoid;

@Controller("/greet")
public class GreetController {

	@RequestMapping("/hello")
	@ResponseBody
	public String hello(HttpServletRequest request, HttpServletResponse response) {
		// An absent name parameter comes back as null, so the text becomes "Hello, null!".
		return "Hello, " + request.getParameter("name") + "!";
	}

	@RequestMapping("/sum")
	@ResponseDispatch("/WEB-INF/sum.jsp")
	public ModelAndView sum(HttpServletRequest request, HttpServletResponse response) {
		// Integer.parseInt throws NumberFormatException when a parameter is missing or not a
		// number.
		int a = Integer.parseInt(request.getParameter("a"));
		int b = Integer.parseInt(request.getParameter("b"));
		ModelAndView model = new ModelAndView();
		model.addObject("a", a);
		model.addObject("b", b);
		// int addition wraps on overflow, so a=2147483647 and b=1 give sum -2147483648.
		model.addObject("sum", a + b);
		return model;
	}

	@RequestMapping("/shout")
	@ResponseVoid
	public void shout(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain");
		// Uses the default locale's upper-casing and expects the text parameter to be present.
		response.getWriter().print(request.getParameter("text").toUpperCase());
	}
}
