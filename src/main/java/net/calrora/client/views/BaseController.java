/*
 * Controls a side pane, fx_ProfilesView, that shows one viewer at a time: a contact profile, a
 * group profile, call details or a contact's activities. Each open method builds or reuses a
 * viewer controller, passing this object as its close listener, and swaps the viewer's node into
 * the pane. When the pane was empty or has been refilled after hiding it, the method slides it
 * open by animating its preferred width from 0 to EXPANDED_WIDTH. A viewer's close request arrives
 * at onCloseViewer, which slides the pane shut and clears it. The resources field is handed to
 * viewer constructors as it stands, so it is set before any viewer opens.
 */
package net.calrora.client.views;

import java.util.Optional;
import java.util.ResourceBundle;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Transition;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.views.activityviewer.ActivityViewerController;
import net.calrora.client.views.calldetails.CallDetailsViewController;
import net.calrora.client.views.chat.interfaces.IOnCloseViewer;
import net.calrora.client.views.group.groupprofileviewer.GroupProfileViewController;
import net.calrora.client.views.profiles.profilviewer.ProfileViewController;

import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class BaseController implements IOnCloseViewer {

	/**
	 * Injected by FXML; the animations and the open methods all read it without a null check.
	 */
	@FXML public HBox fx_ProfilesView;

	/**
	 * Target width of the slide: the show animation grows to it, the hide animation shrinks from
	 * it, and it serves as the pane's minimum width while the pane is open.
	 */
	private final double EXPANDED_WIDTH = 257.0;

	private ResourceBundle resources;

	/**
	 * Created on first use and then kept, so later opens reuse the same controller; the
	 * call-detail and activity controllers are instead created anew on each open.
	 */
	private GroupProfileViewController groupProfileViewController;
	private ProfileViewController profileViewController;

	//----------------------------------------------------------------------------------------------------------

	final Animation hideSidebar = new Transition() {

		{ setCycleDuration(Duration.millis(200) ); }

		// Width falls linearly over 200 ms: at frac 0.5 it is 257 × 0.5 = 128.5, and it reaches 0
		// at the end.
		@Override
		protected void interpolate(double frac) {
			final double curWidth = EXPANDED_WIDTH * (1.0 - frac );
			fx_ProfilesView.setPrefWidth( curWidth );
		}
	};

	//----------------------------------------------------------------------------------------------------------

	final Animation showSidebar = new Transition() {

		{ setCycleDuration(Duration.millis(1000) ); }

		// Width rises linearly over 1000 ms, five times slower than hiding: at frac 0.25 it is
		// 64.25, and at 1.0 it is the full 257.
		@Override
		protected void interpolate(double frac) {
			final double curWidth = EXPANDED_WIDTH*frac;
			fx_ProfilesView.setPrefWidth( curWidth );
		}
	};

	//----------------------------------------------------------------------------------------------------------

	/**
	 * Open profile viewer for session
	 *
	 * @param sessionInfo
	 */
	public void openProfileView( final SessionInfo sessionInfo ){

		// Group sessions go straight to the group viewer; other sessions need a matching contact,
		// and when the lookup returns empty nothing is opened.
		if( sessionInfo.isGroup() ){
			openGroupViewer( sessionInfo );
		} else {

			final Optional<ContactInfo> oContactInfo = ClientSingleton.getInstance()
					.getContactInfoFromSession( sessionInfo );

			oContactInfo.ifPresent( this::openProfileViewer );
		}
	}

	//----------------------------------------------------------------------------------------------------------

	/**
	 * Show call details
	 *
	 * @param messageInfo
	 */
	public void openCallDetail( final MessageInfo messageInfo ){

		// A fresh controller is built on every call, with this object as its close listener.
		final CallDetailsViewController callDetailsViewController = new CallDetailsViewController( resources, messageInfo, this );

		final Node node = callDetailsViewController.getNode();

		// Hiding the pane first lets showSlideProfilePane run, since that method only animates a
		// pane that is not visible; hideSlideProfilePane leaves the pane visible at zero width.
		fx_ProfilesView.setVisible( false );

		// Whatever viewer was shown is dropped, so only the call details remain.
		fx_ProfilesView.getChildren().clear();

		fx_ProfilesView.getChildren().add( node );

		showSlideProfilePane();
	}

	//----------------------------------------------------------------------------------------------------------

	private void openActivitiesViewer( final ContactInfo contactInfo ){

		// Reached through createActivitiesViewer, which viewers holding this listener call back.
		final ActivityViewerController activityViewerController = new ActivityViewerController( this, contactInfo );

		fx_ProfilesView.setVisible( false );

		fx_ProfilesView.getChildren().clear();

		fx_ProfilesView.getChildren().add( activityViewerController.getNode() );

		showSlideProfilePane();
	}

	//----------------------------------------------------------------------------------------------------------

	private void openGroupViewer( final SessionInfo sessionInfo ){

		if( groupProfileViewController == null ){
			groupProfileViewController = new GroupProfileViewController( resources, this );
		}

		// The node is fetched before the comparison below, so getNode runs even when the current
		// content is kept.
		final Node node = groupProfileViewController.getNode( sessionInfo );

		if( fx_ProfilesView.getChildren().size() != 0 ){

			final Node child = fx_ProfilesView.getChildren().get(0);

			// Content is kept only when the first child carries the group viewer's id and the
			// controller's session id equals the requested one. Otherwise the content is replaced
			// without sliding, since a non-empty pane is already shown.
			if( !"GroupProfileViewController".equals( child.getId() ) ||
					!groupProfileViewController.getSessionId().equals( sessionInfo.getSessionId() ) ){
				fx_ProfilesView.getChildren().clear();
				fx_ProfilesView.getChildren().add( node );
			}

		} else {

			// An empty pane counts as closed, so it is made invisible to let the slide-in start.
			fx_ProfilesView.setVisible( false );

			fx_ProfilesView.getChildren().add( node );

			showSlideProfilePane();
		}
	}

	//----------------------------------------------------------------------------------------------------------

	private void openProfileViewer( final ContactInfo contactInfo ){

		if( profileViewController == null ){
			profileViewController = new ProfileViewController( resources, this );
		}

		// Loaded with the given contact on every call, even when the node already on screen is
		// kept.
		profileViewController.initProfileViewer( contactInfo );

		final Node node = profileViewController.getNode();

		if( fx_ProfilesView.getChildren().size() != 0 ){

			final Node child = fx_ProfilesView.getChildren().get(0);

			// There is no per-contact check here: if a profile node is already first, it stays in
			// place, and only the initProfileViewer call above acts on the new contact.
			if( !"ProfileViewController".equals( child.getId() ) ){
				fx_ProfilesView.getChildren().clear();
				fx_ProfilesView.getChildren().add( node );
			}

		} else {

			fx_ProfilesView.setVisible( false );

			fx_ProfilesView.getChildren().add( node );

			showSlideProfilePane();
		}
	}

	//----------------------------------------------------------------------------------------------------------

	private void showOpaqueProfilePane(){
		fx_ProfilesView.setOpacity( 0.0 );
		fx_ProfilesView.setVisible( false );
		fx_ProfilesView.setMinWidth( 275.0 );

		final FadeTransition ft = new FadeTransition( Duration.millis( 500 ), fx_ProfilesView );
		ft.setOnFinished( event -> fx_ProfilesView.setVisible( true ) );
		ft.setFromValue( 0 );
		ft.setToValue( 1 );
		ft.play();
	}

	//----------------------------------------------------------------------------------------------------------

	private void hideOpaqueProfilePane(){

		final FadeTransition ft = new FadeTransition( Duration.millis( 1000 ), fx_ProfilesView );
		ft.setOnFinished( event -> {
			fx_ProfilesView.setVisible( false );
			fx_ProfilesView.setMinWidth( 0);
			fx_ProfilesView.getChildren().clear();
		} );
		ft.setFromValue( 1 );
		ft.setToValue( 0 );
		ft.play();
	}

	//----------------------------------------------------------------------------------------------------------

	public void showSlideProfilePane() {
		// Calls that arrive while the show animation is still running are ignored, and a pane
		// already visible is left as it is; otherwise a running hide animation is stopped first.
		if( showSidebar.statusProperty().get() == Animation.Status.STOPPED ){

			if( !fx_ProfilesView.isVisible() ){
				hideSidebar.stop();
				// Minimum width is pinned at the expanded value before the width animation starts;
				// hideSlideProfilePane resets it to 0.
				fx_ProfilesView.setMinWidth( EXPANDED_WIDTH );
				fx_ProfilesView.setVisible( true );
				showSidebar.play();
			}
		}
	}

	//----------------------------------------------------------------------------------------------------------

	public void hideSlideProfilePane() {
		// Does nothing while either animation runs, so a close request that arrives during a slide
		// is dropped, not queued.
		if( showSidebar.statusProperty().get() == Animation.Status.STOPPED &&
				hideSidebar.statusProperty().get() == Animation.Status.STOPPED ){

			hideSidebar.play();
			// Children are cleared at the start rather than after the 200 ms animation, so the
			// pane shrinks empty; an empty pane is what makes the next open method treat it as
			// closed.
			fx_ProfilesView.setMinWidth( 0);
			fx_ProfilesView.getChildren().clear();
		}
	}

	//----------------------------------------------------------------------------------------------------------
	// Implements IOnCloseViewer
	//----------------------------------------------------------------------------------------------------------

	@Override
	public void onCloseViewer() {
		// Viewers opened here receive this object as their close listener, so their close action
		// lands here.
		hideSlideProfilePane();
	}

	//----------------------------------------------------------------------------------------------------------

	@Override
	public void reopenProfileEditor( ContactInfo contactInfo ) {

	}

	//----------------------------------------------------------------------------------------------------------

	@Override
	public void createProfileEditor( ContactInfo contactInfo ) {

	}

	@Override
	public void createProfileEditor( ContactInfo contactInfo, SessionInfo notNullSessionInfo ) {

	}

	@Override
	public void reopenProfileEditor( ContactInfo contactInfo, SessionInfo notNullSessionInfo ) {

	}

	//----------------------------------------------------------------------------------------------------------

	@Override
	public void createActivitiesViewer( ContactInfo contactInfo ) {
		// Lets a viewer holding this listener open the activity view, which replaces it in the
		// same pane.
		openActivitiesViewer( contactInfo );
	}

	//----------------------------------------------------------------------------------------------------------


	public ResourceBundle getResources() {
		return resources;
	}

	public void setResources( ResourceBundle resources ) {
		// Group and profile controllers that already exist are not rebuilt when this changes.
		this.resources = resources;
	}

	//----------------------------------------------------------------------------------------------------------

}
