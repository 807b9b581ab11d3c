/*
 * Base of all sensor states: every concrete operation and event handler here rejects the call by
 * throwing ExceptionInvalidState. A concrete state therefore overrides only the operations it
 * accepts, and anything else is refused with no extra code. Overrides work through the
 * StateMachineContext passed in, fetching actions from it and changing state on it, as the PIN and
 * PUK required states do. GetExternalState is the one abstract member, so each concrete state must
 * name the SensorState it reports outward.
 */
package leica.disto.api.SystemInterface;

import leica.disto.api.AsyncSubsystem.ExceptionInvalidState;
import leica.disto.api.AsyncSubsystem.StateMachineContext;
import leica.disto.api.AsyncSubsystem.SubsystemState;
import leica.disto.api.EventInterface.SensorEventBatteryStateChanged;
import leica.disto.api.EventInterface.SensorEventCalibration;
import leica.disto.api.EventInterface.SensorEventInclinationPlaneChanged;
import leica.disto.api.EventInterface.SensorEventMotorStopped;
import leica.disto.api.EventInterface.SensorEventSystemMessage;
import leica.disto.api.HardwareInterface.EDataIdentifier;
import leica.disto.api.HardwareInterface.EPinAction;
import leica.disto.api.HardwareInterface.EPukAction;
import leica.disto.api.HardwareInterface.ImageBrightness;
import leica.disto.api.HardwareInterface.ImageMode;
import leica.disto.api.HardwareInterface.ImageResolution;
import leica.disto.api.HardwareInterface.ImageZoom;
import leica.disto.api.HardwareInterface.LaserMode;
import leica.disto.api.HardwareInterface.LevelMode;
import leica.disto.api.HardwareInterface.PositioningAngle;
import leica.disto.api.HardwareInterface.PositioningAxis;
import leica.disto.api.HardwareInterface.PositioningDirection;
import leica.disto.api.HardwareInterface.SensorState;

public abstract class CStateSensor extends SubsystemState
{
	/**
	 * The connection commands follow the same rule as every default here: a state that does not
	 * override them throws ExceptionInvalidState.
	 */
	public void Connect(StateMachineContext context, String remoteAddress) {
		throw new ExceptionInvalidState();
	}

	public void Disconnect(StateMachineContext context) {
		throw new ExceptionInvalidState();
	}

	/**
	 * Image snap and the three measurement commands are refused unless the current state overrides
	 * them.
	 */
	public void ImageSnap(StateMachineContext context, ImageResolution imageConfiguration) {
		throw new ExceptionInvalidState();
	}

	public void MeasureIncline(StateMachineContext context) {
		throw new ExceptionInvalidState();
	}

	public void MeasureAngle(StateMachineContext context) {
		throw new ExceptionInvalidState();
	}

	public void MeasurePolar(StateMachineContext context) {
		throw new ExceptionInvalidState();
	}

	/**
	 * The boolean result is never produced by this default because it always throws. Only an
	 * overriding state decides what true or false means.
	 */
	public boolean SetLevelMode(StateMachineContext context, LevelMode levelMode) {
		throw new ExceptionInvalidState();
	}

	public void SetLaserMode(StateMachineContext context, LaserMode laserMode) {
		throw new ExceptionInvalidState();
	}

	/**
	 * The image mode, brightness and zoom setters are refused here. A state that accepts one of
	 * them must override it and start the matching setting state.
	 */
	public void SetImageMode(StateMachineContext context, ImageMode imageMode) {
		throw new ExceptionInvalidState();
	}

	public void SetImageBrightness(StateMachineContext context, ImageBrightness brightness) {
		throw new ExceptionInvalidState();
	}

	public void SetImageZoom(StateMachineContext context, ImageZoom zoom) {
		throw new ExceptionInvalidState();
	}

	/**
	 * The velocity and direction setters and the start and stop calls each take an axis. A state
	 * must override each one it accepts, because none of them delegates to another.
	 */
	public void SetPositionVelocity(StateMachineContext context, PositioningAxis changeAxis, int value) {
		throw new ExceptionInvalidState();
	}

	public void SetPositionDirection(StateMachineContext context, PositioningAxis changeAxis, PositioningDirection value) {
		throw new ExceptionInvalidState();
	}

	public void PositionGo(StateMachineContext context, PositioningAxis positioningAxis) {
		throw new ExceptionInvalidState();
	}

	public boolean PositionStop(StateMachineContext context, PositioningAxis positioningAxis) {
		throw new ExceptionInvalidState();
	}

	/**
	 * Absolute positioning has two overloads, one for a single axis by radians and one for azimuth
	 * and elevation together. Overriding one still leaves the other throwing.
	 */
	public void PositionAbsolute(StateMachineContext context, PositioningAxis destinationAxis, double radians, PositioningAngle referenceAngle) {
		throw new ExceptionInvalidState();
	}

	public void PositionAbsolute(StateMachineContext context, double azimuth, double elevation, PositioningAngle referenceAngle) {
		throw new ExceptionInvalidState();
	}

	/**
	 * Relative positioning has the same pair of overloads, and each needs its own override.
	 */
	public void PositionRelative(StateMachineContext context, double azimuth, double elevation, PositioningAngle referenceAngle) {
		throw new ExceptionInvalidState();
	}

	public void PositionRelative(StateMachineContext context, PositioningAxis destinationAxis, double radians, PositioningAngle referenceAngle) {
		throw new ExceptionInvalidState();
	}

	public void PositionAccelerate(StateMachineContext context, PositioningAxis axis, int amount, PositioningDirection direction) {
		throw new ExceptionInvalidState();
	}

	/**
	 * Power off is refused by default like every other command.
	 */
	public void PowerOff(StateMachineContext context) {
		throw new ExceptionInvalidState();
	}

	/**
	 * The only abstract member: each concrete state must report its SensorState. For example, the
	 * security locked state returns SensorState.Locked.
	 */
	public abstract SensorState GetExternalState();

	/**
	 * The value type is generic, and the default throws before looking at the value, so a call
	 * with any type compiles but fails at run time in a state that does not override it.
	 */
	public <T> void SetValue(StateMachineContext context, EDataIdentifier dataIdentifier, T object) {
		throw new ExceptionInvalidState();
	}

	/**
	 * The value getter, face query, motor status and ping are refused here unless a state
	 * overrides them.
	 */
	public void GetValue(StateMachineContext context, EDataIdentifier dataIdentifier) {
		throw new ExceptionInvalidState();
	}

	public void GetFace(StateMachineContext context) {
		throw new ExceptionInvalidState();
	}

	public void GetMotorStatus(StateMachineContext context, PositioningAxis positioningAxis) {
		throw new ExceptionInvalidState();
	}

	public void Ping(StateMachineContext context) {
		throw new ExceptionInvalidState();
	}

	/**
	 * Pin and Puk are overridden by the PIN required and PUK required states, which accept only
	 * the check action and hand off to the checking states. In states that do not override them,
	 * they throw.
	 */
	public void Pin(StateMachineContext context, EPinAction pinAction, int pin) {
		throw new ExceptionInvalidState();
	}

	public void Puk(StateMachineContext context, EPukAction pukAction, int puk) {
		throw new ExceptionInvalidState();
	}

	/**
	 * The event handlers also throw by default, so if an event reaches a state that does not
	 * override its handler, ExceptionInvalidState is raised. Their boolean results come only from
	 * overrides.
	 */
	public boolean MotorStopped(StateMachineContext context, SensorEventMotorStopped motorStoppedEvent) {
		throw new ExceptionInvalidState();
	}

	public void BatteryStateChanged(StateMachineContext context, SensorEventBatteryStateChanged batteryStateChangedEvent) {
		throw new ExceptionInvalidState();
	}

	public boolean SystemMessage(StateMachineContext context, SensorEventSystemMessage systemMessageEvent) {
		throw new ExceptionInvalidState();
	}

	public boolean InclinationLevelChanged(StateMachineContext context, SensorEventInclinationPlaneChanged inclinationLevelChangedEvent) {
		throw new ExceptionInvalidState();
	}

	public boolean CalibrationFinished(StateMachineContext context, SensorEventCalibration calibrationEvent) {
		throw new ExceptionInvalidState();
	}

	/**
	 * The battery and temperature queries follow the same default. GetTemperatures is written on
	 * one line but behaves like the rest.
	 */
	public void GetBatteryState(StateMachineContext context) {
		throw new ExceptionInvalidState();
	}

	public void GetTemperatures(StateMachineContext context) { throw new ExceptionInvalidState(); }
}
