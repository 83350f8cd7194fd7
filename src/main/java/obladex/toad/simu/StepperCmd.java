/*
 * Carries one move's distance and speed as volatile shorts.
 */
package obladex.toad.simu;

class StepperCmd {

	volatile short moveDistance; //signed
	volatile short moveSpeed; //signed
	
}
