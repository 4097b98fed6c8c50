/*
 * Provides the /t handlers that the dispatcher test calls, each covering one case: a body string,
 * a nested path, per-instance state, a thrown exception, a forward with a model, a response the
 * method writes itself, conflicting annotations and wrong return types. The static counter and the
 * slow constructor let the test count how many instances the dispatcher creates.
 */
package com.lorvinor.mvc.util;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.lorvinor.mvc.entity.ModelAndView;
import com.lorvinor.mvc.entity.YockMvcAnnotation.Controller;
import com.lorvinor.mvc.entity.YockMvcAnnotation.RequestMapping;
import com.lorvinor.mvc.entity.YockMvcAnnotation.ResponseBody;
import com.lorvinor.mvc.entity.YockMvcAnnotation.ResponseDispatch;
import com.lorvinor.mvc.entity.YockMvcAnnotation.ResponseVoid;

/**
 * Controller of the dispatcher tests, named in yock-mvc-test.xml.
 */
@Controller("/t")
public class TestController {
	/** Instances made, across all dispatchers. */
	static final AtomicInteger made = new AtomicInteger();
	/**
	 * Changed only by /count, which the test calls one request after another.
	 */
	private int count;

	/**
	 * The sleep's InterruptedException propagates out of construction.
	 */
	public TestController() throws InterruptedException {
		// Slow, so that requests arriving together would each find no instance yet.
		Thread.sleep(100);
		made.incrementAndGet();
	}

	@RequestMapping("/hello")
	@ResponseBody
	public String hello(HttpServletRequest request, HttpServletResponse response) {
		return "hello " + request.getParameter("name");
	}

	@RequestMapping("/a/b")
	@ResponseBody
	public String deep(HttpServletRequest request, HttpServletResponse response) {
		return "deep";
	}

	@RequestMapping("/count")
	@ResponseBody
	public String count(HttpServletRequest request, HttpServletResponse response) {
		// Pre-increment makes the first call return "1" and the second "2".
		return String.valueOf(++count);
	}

	@RequestMapping("/fail")
	@ResponseBody
	public String fail(HttpServletRequest request, HttpServletResponse response) {
		// The test expects this to become a 500 response.
		throw new IllegalStateException("controller failed");
	}

	@RequestMapping("/view")
	@ResponseDispatch("/show")
	public ModelAndView view(HttpServletRequest request, HttpServletResponse response) {
		ModelAndView model = new ModelAndView();
		model.addObject("who", request.getParameter("name"));
		// For n=21 this stores 42. A non-numeric n makes Integer.valueOf throw.
		model.addObject("n", Integer.valueOf(request.getParameter("n")) * 2);
		return model;
	}

	@RequestMapping("/write")
	@ResponseVoid
	public String write(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.getWriter().print("wrote " + request.getParameter("name"));
		// Under @ResponseVoid the test expects this value to be ignored, leaving only the written
		// text.
		return "dropped";
	}

	@RequestMapping("/both")
	@ResponseBody
	@ResponseDispatch("/show")
	public String both(HttpServletRequest request, HttpServletResponse response) {
		// Carries both annotations, and the test expects this string as the body rather than a
		// forward to /show.
		return "body wins";
	}

	@RequestMapping("/number")
	@ResponseBody
	public Integer number(HttpServletRequest request, HttpServletResponse response) {
		// Autoboxed to Integer, so the test expects a report that @ResponseBody must return
		// java.lang.String.
		return 1;
	}

	@RequestMapping("/notModel")
	@ResponseDispatch("/show")
	public String notModel(HttpServletRequest request, HttpServletResponse response) {
		// Returns a String where @ResponseDispatch expects ModelAndView, which triggers the
		// matching report.
		return "not a model";
	}
}
