/*
 * Manages a fixed ring of 16 preallocated StepperCmd slots while each Stepper keeps its own front,
 * rear and size counters; the static helpers only move those counters and never copy commands. A
 * producer fills the slot returned by queueRear and then calls pushQueue, and a consumer reads
 * queueFront and then calls popQueue.
 */
package obladex.toad.simu;

class CmdQueue {
    static final int QUEUE_CAPACITY = 16;
    volatile StepperCmd[] queue = new StepperCmd[QUEUE_CAPACITY];

    CmdQueue() {
        for (int i = 0; i < QUEUE_CAPACITY; i++)
            queue[i] = new StepperCmd();
    }

    static boolean queueFull(Stepper stepper) {
        return stepper.size >= QUEUE_CAPACITY;
    }

    static boolean queueEmpty(Stepper stepper) {
        return stepper.size == 0;
    }

    static void pushQueue(Stepper stepper) {
        // Wraps from 15 back to 0; nothing here checks for a full queue, so callers test queueFull
        // first.
        stepper.rear = stepper.rear < QUEUE_CAPACITY - 1 ?  (byte) (stepper.rear + 1) : 0;
        stepper.size++;
    }

    static void popQueue(Stepper stepper) {
        stepper.front = stepper.front < QUEUE_CAPACITY - 1 ?  (byte) (stepper.front + 1) : 0;
        stepper.size--;
    }

    static StepperCmd queueRear(Stepper stepper, CmdQueue cmdQueueInc) {
        return cmdQueueInc.queue[stepper.rear];
    }

    static StepperCmd queueFront(Stepper stepper, CmdQueue cmdQueueInc) {
        return cmdQueueInc.queue[stepper.front];
    }

    static byte queueSize(Stepper stepper) {
        return stepper.size;
    }

    static byte queueCapacity(Stepper stepper) {
        return (byte) QUEUE_CAPACITY;
    }

    static void queueInit(byte base, Stepper stepper) {
        stepper.size = 0;
        stepper.rear = base;
        stepper.front = base;
    }

    static void queueClear(Stepper stepper) {
        stepper.size = 0;
        stepper.rear = 0;
        stepper.front = 0;
    }

}
