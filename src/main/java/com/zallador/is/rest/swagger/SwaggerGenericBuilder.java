package com.zallador.is.rest.swagger;

import com.zallador.is.rest.RestData;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.datatypev2.WmString;
import com.wm.util.JournalLogger;

import io.swagger.models.Model;
import io.swagger.models.ModelImpl;
import io.swagger.models.Path;
import io.swagger.models.properties.ArrayProperty;
import io.swagger.models.properties.ComposedProperty;
import io.swagger.models.properties.ObjectProperty;
import io.swagger.models.properties.Property;
import io.swagger.models.properties.RefProperty;
import io.swagger.models.properties.StringProperty;
import io.swagger.models.properties.UntypedProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class SwaggerGenericBuilder extends GenericBuilder {
	public SwaggerGenericBuilder(RestData restData, GenericBuilder nestedBuilder) {
		super(restData,nestedBuilder);
	}

    
    /**
     * Helper for creating a field from a Json property.
     * @param property
     * @return
     */
	private NSField processProperty(Property property) {
		String fieldName = property.getName();
		NSField field = new NSField(restData.getNamespace(), fieldName, 1, 0);
		
		String type = property.getType();
		String format = property.getFormat();
		setType(type, format, field);
		// Content-type constraints and the password check apply only to string properties. Other
		// types get just setType.
		if("string".equals(type)){
			setContentType(property, field);
			setPasswordFieldType(format,field);
		}
		return field;
	}

	/**
	 * Get Content Type constraints and set them to the respective Field
	 * @param property
	 * @param field
	 */
	protected void setContentType(Property property, NSField field) {
		 if( property instanceof StringProperty){
				StringProperty stringProperty = (StringProperty) property;
			 
				// -1 marks an absent bound. A declared length of 0 still yields a constraint
				// because the checks below test against -1.
				int maxLength = -1;
				int minLength = -1;
				String pattern = null;
				
				if(stringProperty.getMaxLength()!=null)
					maxLength = stringProperty.getMaxLength();
				if(stringProperty.getMinLength()!=null)
					minLength = stringProperty.getMinLength();
				// An empty pattern is treated like no pattern, so it never becomes a constraint.
				if(stringProperty.getPattern()!=null && !stringProperty.getPattern().isEmpty())
					pattern = stringProperty.getPattern();
				try {
					Datatype datatype = Datatype.create("string");
					
					// Constraint ids: 1 = min length, 2 = max length, 3 = pattern
					ArrayList<Constraint> list = new ArrayList<Constraint>();
					if (minLength > -1)
						list.add(Constraint.create(1, new String[]{minLength + ""},true));
					if (maxLength > -1)
						list.add(Constraint.create(2, new String[]{maxLength + ""}, true));
					if (pattern != null )
						list.add(Constraint.create(3, new String[] { pattern }, true));
					// The content type is set only when at least one constraint exists. Otherwise
					// the field keeps whatever content type it had.
					if (!list.isEmpty()) {
						((WmString) (Object) datatype).setConstraints(list.toArray(new Constraint[0]));
						field.setContentType((ContentType)datatype);
					}
					
				} catch (NSException e) {
					// A failure is only logged. The field is returned without the content type and
					// no exception reaches the caller.
					JournalLogger.logError(0, 166, e.getMessage());
				}
			 
		 }
	}
	
	 /**
     * Create field
     */
	NSField createField(String name, Property prop) {
		return createField(name, prop, restData.getDoctypes());
	}
    
    

    NSField createField(String name, Property prop, Map<String, NSName> docTypes){
    	NSField field;
    	String type = prop.getType();
    	// A property typed "object" that is not an ObjectProperty falls through to processProperty
    	// and becomes a plain field.
    	if ("array".equals(type)) {
            field = processArrayProperty((ArrayProperty) prop, docTypes);
        } else if ("ref".equals(type)) {
        	field = processRefProperty((RefProperty) prop, docTypes);
        } else if ("object".equals(type) && prop instanceof ObjectProperty) {
                //  Recursive call to create a field representing the object property
        	field = processObjectProperty((ObjectProperty) prop, docTypes);
        } else {
            field = processProperty(prop);
        }
        // The processed field carries the property's own name, so it is overwritten with the map
        // key the caller passes.
        field.setName(name);
		return field;	
    }
    
    
    private NSField processObjectProperty(ObjectProperty prop, Map<String, NSName> docTypes) {
    	NSRecord nsRecord = new NSRecord(restData.getNamespace(), prop.getName(), 0);
    	Map<String, Property> properties = prop.getProperties();
    	 if (properties != null) {
             
             // Add all the properties as subfields to the field
            for (Map.Entry<String, Property> propertyEntry : properties.entrySet()) {
                // get the property
            	Property property = propertyEntry.getValue();
                // Recursive call to create the fields for the properties
                nsRecord.addField(createField(propertyEntry.getKey(), property, docTypes));
            }
        }
    	return nsRecord;
    }
    
    private NSField processArrayProperty(ArrayProperty property, Map<String, NSName> docTypes) {
    	int dimension = 0;
    	Property prop = property.getItems();
        //  Swagger array can have Swagger CompositeProperty or Swagger UntypedProperty as items
        //  These are not supported; a warning is recorded and a placeholder field is returned
        if(prop == null || prop instanceof ComposedProperty || prop instanceof UntypedProperty){
        	JournalLogger.logError(22, 166, new Object[0]);
   			String msg = BundleUtil.getString(bundle,"166.22", new Object[0]);
   			Warning warning = new Warning(22, msg);		
   		    restData.addWarning(warning);	
   		    
   		    // The placeholder keeps the array's name and has dimension 0, so the unsupported items
   		    // are not represented as a list.
   		    return new NSField(restData.getNamespace(), property.getName(), 3, dimension);
        }
        
        //  Process ArrayProperty's items
        else {
        	dimension++;
        }
        
        String type = prop.getType();
        NSField field;
        //  Sub item is another array
        if("array".equals(type)) {
        	field = processArrayProperty((ArrayProperty) prop, docTypes);
        } 
        //  Process as Swagger RefProperty
        else if ("ref".equals(type)) {
        	field = processRefProperty((RefProperty) prop, docTypes);
        } 
        //  Process as nested swagger record 
        else if ("object".equals(type) && prop instanceof ObjectProperty && ((ObjectProperty) prop).getProperties() != null) {
        	field = processObjectProperty((ObjectProperty) prop, docTypes);
        }
        //  From this point on, process Swagger Typed properties
        else {
        		field = processProperty(prop);
        }
        
        // This call's dimension is added to the items field's, so a nested array gains one.
        field.setDimensions(field.getDimensions() + dimension);	        
	    return field;
	    
	}

    private NSField processRefProperty(RefProperty property, Map<String, NSName> docTypes) {
    	int dimension = 0;
    	
    	String refProperty = property.getSimpleRef();
    	// A missing entry gives null, which is passed unchanged to the record reference below.
    	NSName refNSName = docTypes.get(refProperty);
    	
        //  Swagger 'definitions' instance has the Swagger model. If the referenced model is not a
        //  document type, it is translated to a plain typed field instead of a reference.
        if (((SwaggerData) restData).getSwagger() != null) {
        	// An unknown ref gives a null model, which isDoctype accepts, so it still becomes a
        	// record reference.
        	Model refModel = ((SwaggerData) restData).getSwagger().getDefinitions().get(refProperty);
        	if(!isDoctype(refModel)){
        		// The cast holds because isDoctype returns false only for a ModelImpl.
        		NSField field = new NSField(restData.getNamespace(), ((ModelImpl) refModel).getName(), 1, 0);
        		setType(((ModelImpl) refModel).getType(), ((ModelImpl) refModel).getFormat(), field);
        		return field;
        	}
        }
        // Otherwise just reference the document type
        return new NSRecordRef(restData.getNamespace(), property.getName(), refNSName, dimension);
    }

	protected Map<String,String> mapResourceToInterface() {
		Map<String,String> resourceInterfaceMap = new HashMap<String, String> ();
		Map<String, Path> paths = ((SwaggerData) restData).getSwagger().getPaths();
		
		// Only the first path seen for a resource name decides its interface. Later paths with the
		// same name are skipped.
		for (String path : paths.keySet()) {
			String resourceName = computeResourceName(path);
			if (!resourceInterfaceMap.containsKey(resourceName)) {
				String interfaceName = getInterface(path);
				resourceInterfaceMap.put(resourceName, interfaceName);
			}
		}
		return resourceInterfaceMap;
	}
	
	/**
	 * A null model, a non-ModelImpl model and a ModelImpl without a type all count as document
	 * types.
	 */
	boolean isDoctype (Model model) {
		// Only a typed model whose type is not "object" is not a document type
        if( model instanceof ModelImpl) {
        	if(((ModelImpl) model).getType() == null){
        		return true;
        	}
        	if(!"object".equals(((ModelImpl) model).getType())){
        		return false;
        	}
        }
		return true;
	}
}
