/*
 * Dispatches every request to a controller method chosen by an XML config file and runtime
 * annotations. init parses the config once into a path-to-name map and a name-to-class map, which
 * service then reads to turn the request URI, minus its first segment, into a class name.
 * executeController looks up that class, finds the method whose @Controller prefix plus
 * @RequestMapping value equals the path, and calls it on an instance kept in a shared map. A
 * @ResponseBody String is printed; a @ResponseDispatch ModelAndView becomes request attributes
 * followed by a forward.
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
 * 用一个map来保持对象
 */
public class CoreDispatchServlet22 extends HttpServlet {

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
	 * Maps a class name to its single controller instance; it is filled lazily in
	 * executeController and read by every later request.
	 */
	private Map<String, Object> controllerInstanceMap = new HashMap<String, Object>();

	/*
	 * 初始化CoreDispatchServlet，根据CoreConfigFile的地址解析出注解的controller
	 */
	public void init() throws ServletException {
		try {
			// Init parameter naming a classpath resource, read through this class's
			// getResourceAsStream.
			String coreConfigFilePath = this.getServletConfig().getInitParameter("coreConfigFilePath");
			SAXReader saxReader = new SAXReader();
			// 禁止解析外部实体
			try {
				// A parser that refuses these features only prints the error, and reading still
				// proceeds.
				saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				e.printStackTrace();
			}
			Document dom = saxReader.read(CoreDispatchServlet22.class.getResourceAsStream(coreConfigFilePath));
			Element rootElement = dom.getRootElement();
			// Each child of <controller-class> registers a name and className, and the element
			// must be present under the root.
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
				// Later entries with the same path overwrite earlier ones.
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
		// Rebuilds the path from index 2 onward, skipping the leading empty string and the first
		// segment. '/shop/order/view' gives '/order/view', '/shop' gives '/', and '/shop/order/'
		// gives '/order' because split discards trailing empty strings.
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
		// Lookup goes from path to mapping name, then from mapping name to class name; a miss at
		// either step prints an error and leaves the response empty.
		String mappingName = mappingMap.get(urlStr);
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
			// Looked up by name on each request; a class without @Controller is reported and not
			// invoked.
			Class clazz = Class.forName(className);
			boolean flagClazz = clazz.isAnnotationPresent(Controller.class);
			if (flagClazz) {
				Controller controller = (Controller) clazz.getAnnotation(Controller.class);
				String controllerValue = controller.value();
				// Searches only methods declared by the class itself, and the first whose full
				// path matches wins; for example, prefix '/order' and value '/view' match
				// '/order/view'.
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
					// Synchronizing on the map makes check-then-create atomic, so only one
					// instance is built per class even under concurrent first requests.
					synchronized (controllerInstanceMap) {
						if (controllerInstanceMap.get(clazz.getName()) == null) { // 如果没有存放则新建实例
							// Requires an accessible no-argument constructor.
							instanceObj = clazz.newInstance();
							controllerInstanceMap.put(clazz.getName(), instanceObj);
						} else {
							instanceObj = controllerInstanceMap.get(clazz.getName());
						}
					}
					
					// The handler must accept exactly two parameters taking the request and
					// response; a different signature fails with an IllegalArgumentException,
					// which is only printed.
					Object returnValue = currentMethod.invoke(instanceObj, request, response);
					boolean flagResponseBody = currentMethod.isAnnotationPresent(ResponseBody.class);
					boolean flagResponseDispatch = currentMethod.isAnnotationPresent(ResponseDispatch.class);
					// Checked before @ResponseDispatch, so it takes precedence; without either
					// marker the return value is dropped.
					if (flagResponseBody) {
						if (returnValue != null && String.class.equals(returnValue.getClass())) {
							response.getWriter().print((String) returnValue);
						} else {
							try {
								throw new YockMvcException("@ResponseBody must return java.lang.String");
							} catch (YockMvcException e) {
								e.printStackTrace();
							}
						}
					} else if (flagResponseDispatch) {
						// The returned class must be exactly ModelAndView, and every entry is set
						// as a request attribute before forwarding.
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
			// The handler's own exception is unwrapped and rethrown as a ServletException.
			throw new ServletException(e.getCause());
		} catch (IOException e) {
			// Errors from writing the body or forwarding propagate unchanged.
			throw e;
		} catch (ServletException e) {
			throw e;
		}
	}

}
