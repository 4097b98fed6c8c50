/*
 * Collects named model values that a @ResponseDispatch handler returns; the dispatcher later
 * copies them into request attributes before forwarding.
 */
package com.lorvinor.mvc.entity;

import java.util.HashMap;
import java.util.Map;

public class ModelAndView {
	private Map<String,Object> map;
	
	public ModelAndView(){
		map=new HashMap<String,Object>();
	}
	
	public void addObject(String attributeName,Object attributeValue){
		map.put(attributeName, attributeValue);
	}
	
	public Map<String,Object> getMap(){
		return map;
	}
}
