/*
 * Routes each HTTP request to an annotated controller method using an XML config and reflection.
 * init fills two maps once, path to mapping name and mapping name to class name; service strips
 * the first URI segment, resolves a class name through both maps and calls executeController. That
 * method picks the @RequestMapping method whose value, after the @Controller prefix, equals the
 * path, and invokes it on one cached instance per class. It then prints a String or forwards with
 * model attributes, depending on the method's marker annotation.
 */
package com.lorvinor.mvc.util;

import com.lorvinor.mvc.entity.ModelAndView;
import com.lorvinor.mvc.entity.YockMvcAnnotation.Controller;
import com.lorvinor.mvc.entity.YockMvcAnnotation.RequestMapping;
import com.lorvinor.mvc.entity.YockMvcAnnotation.ResponseBody;
import com.lorvinor.mvc.entity.YockMvcAnnotation.ResponseDispatch;
import com.lorvinor.mvc.entity.YockMvcException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 功能 : MVC 核心分发器
 *
 */
public class CoreDispatchServlet extends HttpServlet {

	private static final long serialVersionUID = -1677735255714082291L;
	/**
	 * 存放controller的集合
	 */
	private Map<String, String> controllerClassMap = new HashMap<String, String>();
	/**
	 * 存放controller Mapping的集合
	 */
	private Map<String, String> mappingMap = new HashMap<String, String>();
	/**
	 * One instance per controller class name, created on the first request and then shared by all
	 * later requests and threads.
	 */
	private Map<String, Object> controllerInstanceMap = new HashMap<String, Object>();

	/*
	 * 初始化CoreDispatchServlet，根据CoreConfigFile的地址解析出注解的controller
	 */
	public void init() throws ServletException {
		try {
			// Resolved by Class.getResourceAsStream, so a path without a leading '/' is relative
			// to this class's package.
			String coreConfigFilePath = this.getServletConfig().getInitParameter("coreConfigFilePath");
			SAXReader saxReader = new SAXReader();
			// 禁止解析外部实体
			try {
				// If the parser rejects these features, the error is only printed and parsing
				// continues.
				saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			Document dom = saxReader.read(CoreDispatchServlet.class.getResourceAsStream(coreConfigFilePath));
			Element rootElement = dom.getRootElement();
			// Both <controller-class> and <controller-mappings> must exist under the root element.
			Element controllerClassElement = rootElement.element("controller-class");
			List<Element> controllerList = controllerClassElement.elements();
			for (Element element : controllerList) {
				String name = element.attributeValue("name");
				String className = element.attributeValue("className");
				controllerClassMap.put(name, className);
			}
			Element controllerMappingElement = rootElement.element("controller-mappings");
			List<Element> mappingList = controllerMappingElement.elements();
			for (Element element : mappingList) {
				String name = element.attributeValue("name");
				String path = element.attributeValue("path");
				// Keyed by path, so a repeated path keeps the last entry; each name must match a
				// <controller-class> entry.
				mappingMap.put(path, name);
			}
		} catch (DocumentException e) {
			throw new ServletException(e);
		}
	}

	/*
	 * 每次分发请求。 确保请求的开发人员没有注错地址。
	 */
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String requestPath = request.getRequestURI();
		System.out.println("yock_mvc2>>>>>>>>>>>>>>>>请求地址：" + requestPath);
		// Drops the first path segment: '/app/user/list' splits into ['', 'app', 'user', 'list']
		// and becomes '/user/list', while '/app' becomes '/'. split drops trailing empty strings,
		// so '/app/user/' becomes '/user'.
		String[] urlStrArray = requestPath.split("/");
		String urlStr = "/";
		for (int i = 0; i < urlStrArray.length; i++) {
			if (i > 1) {
				urlStr += urlStrArray[i];
				if (i != urlStrArray.length - 1) {
					urlStr += "/";
				}
			}
		}
		System.out.println("yock_mvc2>>>>>>>>>>>>>>>>处理地址：" + urlStr);
		String mappingName = mappingMap.get(urlStr);
		// A miss in either map only prints a YockMvcException, and nothing is written to the
		// response.
		if (mappingName != null) {
			String className = controllerClassMap.get(mappingName);
			if (className != null) {
				System.out.println("yock_mvc2>>>>>>>>>>>>>>>>匹配到对应的类：" + className);
				executeController(request, response, className, urlStr);
			} else {
				try {
					throw new YockMvcException("not found property 'className',please config <controller-class>'s className");
				} catch (YockMvcException e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				throw new YockMvcException("not found property 'path',please config <controller-mappings>'s path");
			} catch (YockMvcException e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 用反射创建controller; 方法创建，根据@RequestMapping标注的数据，进行操作。 是返回 ModelAndView 还是
	 * java.lang.String. 由 @ResponseDispatch @ResponseBody 来标识好。
	 */
	@SuppressWarnings("rawtypes")
	private void executeController(HttpServletRequest request, HttpServletResponse response, String className, String path)
			throws ServletException, IOException {
		try {
			Class clazz = Class.forName(className);
			boolean flagClazz = clazz.isAnnotationPresent(Controller.class);
			if (flagClazz) {
				Controller controller = (Controller) clazz.getAnnotation(Controller.class);
				String controllerValue = controller.value();
				// Only methods declared in this class are searched, in no fixed order, and the
				// first match wins; for example, @Controller("/user") with
				// @RequestMapping("/list") matches '/user/list'.
				Method[] methodArray = clazz.getDeclaredMethods();
				Method currentMethod = null;
				for (Method method : methodArray) {
					boolean flagMethod = method.isAnnotationPresent(RequestMapping.class);
					if (flagMethod) {
						RequestMapping requestMapping = method.getAnnotation(RequestMapping.class);
						String methodValue = requestMapping.value();
						if (path.equals(controllerValue + methodValue)) {
							currentMethod = method;
							break;
						}
					}
				}
				if (currentMethod != null) {
					System.out.println("yock_mvc2>>>>>>>>>>>>>>>>匹配到对应的方法：" + currentMethod.getName());
					Object instanceObj = null;
					// Lookup and creation share one lock, so concurrent first requests create a
					// single instance.
					synchronized (controllerInstanceMap) {
						if (controllerInstanceMap.get(clazz.getName()) == null) {
							instanceObj = clazz.newInstance();
							controllerInstanceMap.put(clazz.getName(), instanceObj);
						} else {
							instanceObj = controllerInstanceMap.get(clazz.getName());
						}
					}
					// The call always passes (request, response), so the handler must take exactly
					// these two parameters; otherwise an IllegalArgumentException is printed.
					Object returnValue = currentMethod.invoke(instanceObj, request, response);
					// @ResponseBody wins when both markers are present; with neither, the return
					// value is ignored.
					boolean flagResponseBody = currentMethod.isAnnotationPresent(ResponseBody.class);
					boolean flagResponseDispatch = currentMethod.isAnnotationPresent(ResponseDispatch.class);
					
					/**
					 * 检验 返回的类型是否正确。
					 */
					if (flagResponseBody) {
						// Requires a non-null value whose class is exactly String.
						if (returnValue != null && String.class.equals(returnValue.getClass())) {
							response.getWriter().print((String) returnValue);
						} else {
							try {
								throw new YockMvcException("@ResponseBody must return java.lang.String");
							} catch (YockMvcException e) {
								e.printStackTrace();
							}
						}
					} 
					else if (flagResponseDispatch) {
						// This is an exact class match, so a ModelAndView subclass is rejected;
						// model entries are copied to request attributes so the forward target can
						// read them.
						if (returnValue != null && ModelAndView.class.equals(returnValue.getClass())) {
							ModelAndView model = (ModelAndView) returnValue;
							Map<String, Object> map = model.getMap();
							Set<String> allKeys = map.keySet();
							for (String key : allKeys) {
								request.setAttribute(key, map.get(key));
							}
							
							ResponseDispatch responseDispatch = currentMethod.getAnnotation(ResponseDispatch.class);
						    request.getRequestDispatcher(responseDispatch.value()).forward(request, response);
						} else {
							try {
								throw new YockMvcException("@ResponseDispatch must return ModelAndView");
							} catch (YockMvcException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					try {
						throw new YockMvcException(className + " don't have " + path);
					} catch (YockMvcException e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					throw new YockMvcException(className + " don't have @Controller annotation");
				} catch (YockMvcException e) {
					e.printStackTrace();
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			// Exceptions thrown inside the handler reach the container wrapped in a
			// ServletException.
			throw new ServletException(e.getCause());
		} catch (IOException e) {
			throw e;
		} catch (ServletException e) {
			throw e;
		}
	}

}
