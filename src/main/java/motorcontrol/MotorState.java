/*
 * Holds a motor's position and its queue capacity and size.
 */
package motorcontrol;

public class MotorState
{
    int m_Position;
    int m_QueueCapacity;
    int m_QueueSize;
}
