/*
 * Conversion failure that keeps the converter, the plain message and an optional context value as
 * fields.
 */
package com.wellalin.geocounts.fileconverters;

public class ConverterException extends Exception {

	private static final long serialVersionUID = 1L;

	public final AbstractTrafficFileConverter converter;
	public final String errorMessage; 
	public final Object contextValue;
	
	public ConverterException(AbstractTrafficFileConverter converter, String message, Object contextValue) {
		// For message "bad", value 2 and converter class p.Conv, the text is "bad:2 [p.Conv]". A
		// null value drops the ":2" part.
		super(message + (contextValue!=null?":"+contextValue:"") + " ["+converter.getClass().getName()+"]");
		this.converter = converter;
		this.errorMessage = message;
		this.contextValue = contextValue;
	}
	
	public ConverterException(AbstractTrafficFileConverter converter, Exception cause) {
		super(cause);
		this.converter = converter;
		// getMessage may return null, so errorMessage can be null here.
		this.errorMessage = cause.getMessage();
		this.contextValue = null;
	}

	
}
