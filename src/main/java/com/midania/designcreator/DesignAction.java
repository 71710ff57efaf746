package com.midania.designcreator;

public final class DesignAction extends PlaceholderHolder {

	public static enum ActionKind {
		ADD, REMOVE;
	}

	private Integer colorId = null;

	private Line line = null;

	private ActionKind kind = ActionKind.ADD;

	/**
	 * colorId and line can be null; the no-argument constructor leaves both null and kind set
	 * to ADD.
	 */
	public DesignAction(Integer colorId, Line line, ActionKind kind) {
		super();
		this.colorId = colorId;
		this.line = line;
		this.kind = kind;
	}
	
	public Integer getColorId() {
		return colorId;
	}

	public Line getLine() {
		return line;
	}

	public ActionKind getKind() {
		return kind;
	}

	public DesignAction() {
		
	}
	
}
