// Stand-in for the server's OpenAPIProperties: the JSON-schema properties of one field (values may be null).
package com.wm.lang.ns.openapi;

import com.wm.lang.ns.openapi.models.XMLProperty;

import io.swagger.v3.oas.models.ExternalDocumentation;
import io.swagger.v3.oas.models.media.Discriminator;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/** allOf/anyOf/oneOf/not name member fields or doctypes; additionalProperties is null, "true", "false" or a doctype name. */
public class OpenAPIProperties {
	private String type;
	private String format;
	private String title;
	private String description;
	private Object defaultValue;
	private List<?> enumValues;
	private BigDecimal minimum;
	private BigDecimal maximum;
	private Integer minLength;
	private Integer maxLength;
	private String pattern;
	private Integer minItems;
	private Integer maxItems;
	private Boolean uniqueItems;
	private List<String> required;
	private Integer minProperties;
	private Integer maxProperties;
	private String additionalProperties;
	private String[] allOf;
	private String[] anyOf;
	private String[] oneOf;
	private String not;
	private Discriminator discriminator;
	private Boolean readOnly;
	private Boolean writeOnly;
	private Boolean deprecated;
	private XMLProperty xml;
	private XMLProperty wrappedXML;
	private ExternalDocumentation externalDocs;
	private Map<String, Object> extensions;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setEnum(List<?> enumValues) {
		this.enumValues = enumValues;
	}

	public void setMinimum(BigDecimal minimum) {
		this.minimum = minimum;
	}

	public void setMaximum(BigDecimal maximum) {
		this.maximum = maximum;
	}

	public void setMinLength(Integer minLength) {
		this.minLength = minLength;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public Integer getMinItems() {
		return minItems;
	}

	public void setMinItems(Integer minItems) {
		this.minItems = minItems;
	}

	public void setMaxItems(Integer maxItems) {
		this.maxItems = maxItems;
	}

	public void setUniqueItems(Boolean uniqueItems) {
		this.uniqueItems = uniqueItems;
	}

	public List<String> getRequired() {
		return required;
	}

	public void setRequired(List<String> required) {
		this.required = required;
	}

	public void setMinProperties(Integer minProperties) {
		this.minProperties = minProperties;
	}

	public void setMaxProperties(Integer maxProperties) {
		this.maxProperties = maxProperties;
	}

	public String getAdditionalProperties() {
		return additionalProperties;
	}

	public void setAdditionalProperties(String additionalProperties) {
		this.additionalProperties = additionalProperties;
	}

	public String[] getAllOf() {
		return allOf;
	}

	public void setAllOf(String[] allOf) {
		this.allOf = allOf;
	}

	public String[] getAnyOf() {
		return anyOf;
	}

	public void setAnyOf(String[] anyOf) {
		this.anyOf = anyOf;
	}

	public String[] getOneOf() {
		return oneOf;
	}

	public void setOneOf(String[] oneOf) {
		this.oneOf = oneOf;
	}

	public String getNot() {
		return not;
	}

	public void setNot(String not) {
		this.not = not;
	}

	public Discriminator getDiscriminator() {
		return discriminator;
	}

	public void setDiscriminator(Discriminator discriminator) {
		this.discriminator = discriminator;
	}

	public Boolean getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
	}

	public Boolean getWriteOnly() {
		return writeOnly;
	}

	public void setWriteOnly(Boolean writeOnly) {
		this.writeOnly = writeOnly;
	}

	public void setDeprecated(Boolean deprecated) {
		this.deprecated = deprecated;
	}

	public XMLProperty getXml() {
		return xml;
	}

	public void setXml(XMLProperty xml) {
		this.xml = xml;
	}

	public XMLProperty getWrappedXML() {
		return wrappedXML;
	}

	public void setWrappedXML(XMLProperty wrappedXML) {
		this.wrappedXML = wrappedXML;
	}

	public void setExternalDocs(ExternalDocumentation externalDocs) {
		this.externalDocs = externalDocs;
	}

	public void setExtensions(Map<String, Object> extensions) {
		this.extensions = extensions;
	}
}
