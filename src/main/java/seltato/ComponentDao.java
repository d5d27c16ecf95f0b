/*
 * Converts components between plain key/value maps and Component objects, and hooks Component into
 * the generic BusinessLogic base through newBo. toComponent checks a map's fields and builds an
 * unsaved component for a given organisation. toMap goes the other way, building an
 * insertion-ordered map.
 */
package seltato;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.forms.bo.Component;
import welroren.forms.bo.ComponentType;

public class ComponentDao extends BusinessLogic<Component> {
	
	public ComponentDao(AppContext appCtx, SecAppServerThread thread) {
		super(appCtx, thread);
	}
	
	@Override
	protected Component newBo() {
		return new Component();
	}
	
	/**
	 * Convert a map to a component
	 */
	public static Component toComponent(HashMap<String, Object> data, Long orgId) throws ErrorCodeException {
    	Component component = new Component();

        // A null, empty or whitespace-only name stops conversion before any other field is read.
        String name = (String) data.get("name");
        
        if(StringUtils.isBlank(name)) {
        	throw new ErrorCodeException("Missing technical name for component");
        }
        
        // The casts fail with ClassCastException if the map holds other types; a missing type
        // leaves typeId null.
        Long typeId = (Long) data.get("type");
        
        String imageData = (String) data.get("imagedata");
        
        // Image data is required and stored only for this type; for other types any supplied image
        // data is ignored.
        if(ComponentType.ID_FOUR.equals(typeId)) {
        	if(!StringUtils.hasText(imageData)) {
        		throw new ErrorCodeException("Missing image data for image component");
        	}
        	component.setImageData(imageData.getBytes(StandardCharsets.UTF_8));
        }
        
        component.setOrgId(orgId);
        component.setName(name);
        component.setComponentTypeId(typeId);
        
        return component;
	}
	
	public static Map<String, Object> toMap(Component component) {
		
		// LinkedHashMap keeps keys in insertion order: id, componentid, orgid, name, type, then
		// imagedata if present.
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		
		map.put("id", component.getId());
		// The same id is exposed under both keys.
		map.put("componentid", component.getId());
		map.put("orgid", component.getOrgId());
		map.put("name", component.getName());
		map.put("type", component.getComponentTypeId());
		
		if(component.getImageData() != null) {
			// The bytes are decoded with the platform default charset.
			map.put("imagedata", new String(component.getImageData()));
		}
		
        return map;
    }
}
