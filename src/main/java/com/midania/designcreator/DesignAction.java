package com.midania.designcreator;

public final class DesignAction extends PlaceholderHolder {

	public static enum ActionKind {
		ADD, REMOVE;
	}

	private Integer tileIndex = null;

	private Line region = null;

	private ActionKind kind = ActionKind.ADD;

	/**
	 * tileIndex and region can be null; the no-argument constructor leaves both null and kind set
	 * to ADD.
	 */
	public DesignAction(Integer tileIndex, Line region, ActionKind kind) {
		super();
		this.tileIndex = tileIndex;
		this.region = region;
		this.kind = kind;
	}
	
	public Integer getTileIndex() {
		return tileIndex;
	}

	public Line getRegion() {
		return region;
	}

	public ActionKind getKind() {
		return kind;
	}

	public DesignAction() {
		
	}
	
}
