package com.lorvinor.mvc.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.lorvinor.mvc.entity.YockMvcAnnotation.RequestMapping;
import com.lorvinor.mvc.entity.YockMvcAnnotation.ResponseBody;

/**
 * A mapped class without @Controller: the dispatcher must refuse it.
 */
public class PlainClass {
	@RequestMapping("/plain")
	@ResponseBody
	public String plain(HttpServletRequest request, HttpServletResponse response) {
		return "plain";
	}
}
