/*
 * Wraps a vertical box holding a highlighted title and whatever content subclasses add. The box
 * fills the region, and its preferred size is reported as the region's.
 */
package beldalio;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Base of the dashboard panels: a titled box that the panel fills with its content.
 */
public class DashboardPanel extends Region
{
	private final VBox mBox = new VBox(2);

	public DashboardPanel(String iTitle)
	{
		Label title = new Label(iTitle);
		title.setId("highlight-text");
		mBox.getChildren().add(title);
		mBox.setPadding(new Insets(5, 10, 5, 10));
		mBox.setPrefWidth(600);
		getChildren().add(mBox);
	}

	public void addContent(Node iContent)
	{
		mBox.getChildren().add(iContent);
		// Fixes the panel's preferred height to the box's height including this content. Once set,
		// the region uses this value instead of calling computePrefHeight, until a subclass sets
		// its own.
		setPrefHeight(mBox.prefHeight(-1));
	}

	@Override
	protected double computePrefHeight(double iWidth)
	{
		return mBox.prefHeight(iWidth);
	}

	@Override
	protected double computePrefWidth(double iHeight)
	{
		return mBox.prefWidth(iHeight);
	}

	@Override
	protected void layoutChildren()
	{
		mBox.resizeRelocate(0, 0, getWidth(), getHeight());
	}
}
