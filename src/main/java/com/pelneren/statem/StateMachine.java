package com.pelneren.statem;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 状态机管理类，状态机采用之间标准除开邋Message 和Handler处理外。还提供了公共状态，模块初始化任务
 * 等
 * 该状态机有以下优点
 * 1.无其余线程同步操作，只允许运行在一个线程中。
 * 2.支持公共状态，即不管在当前状态下如何，都需要处理的任务，可以放到公共状态里。
 * 3.状态的切换通过transitionTo 进行。 
 */
public class StateMachine {
    
    /**
     * 状态机名称，调试用途
     */
    private String mName;
    
    /**
     * 当前状态
     */
    private IState mCurState;
    
    /**
     * 公共状态
     */
    private IState mCommonState;
    
    /**
     * Handler处理类
     */
    private SmHandler mSmHandler;
    
    private class SmHandler extends Handler
    {
        /**
         * 消息处理函数
         * @param msg - 消息
         */
        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped until an initial state is set. The common state sees every
            // message before the current state does.
            if (mCurState != null)
            {
                if (mCommonState != null)
                {
                    mCommonState.processMessage(msg);
                }
                mCurState.processMessage(msg);
            }
            
        }
        
        /**
         * 构造函数
         * @param  looper - 处理 Loop
         */
        public SmHandler(Looper looper)
        {
            super(looper);
        }
    }
    
    /**
     * 切换状态
     * @param  state - 状态
     */
    protected final void transitionTo(IState state)
    {
        // The old state exits before the new one enters; the common state is not touched by a
        // transition.
        if (mCurState != null)
        {
            mCurState.exit();
        }
        mCurState = state;
        // state must not be null, or this throws after the old state has already exited.
        mCurState.enter();
    }
    
    /**
     * 开始状态机，可以进入除初始化外状态启动
     */
    public void start()
    {
        // Does nothing without a handler or an initial state. The current state enters before the
        // common state.
        if ((mSmHandler != null) && (mCurState != null))
        {
            mCurState.enter();
            if (mCommonState != null)
            {
                mCommonState.enter();
            }
        }
    }
    
    /**
     * 退出,清除当前状态
     */
    public void exit()
    {
        // The current state exits before the common state. Both stay assigned, so later messages
        // are still dispatched to them.
        if (mCurState != null)
        {
            mCurState.exit();
        }
        if (mCommonState != null)
        {
            mCommonState.exit();
        }
    }
    
    /**
     * 构造函数
     * @param  name - 状态机名称
     */
    public StateMachine(String name)
    {
        mName = name;
    }
    
    /**
     * 创建Handler，该函数必须在任何状态机操作之前调用
     * @param  looper - Looper
     */
    protected final void createHandler(Looper looper)
    {
        // All message methods below use this handler and throw if it has not been created.
        mSmHandler = new SmHandler(looper);
    }
    
    /**
     * 取的handler
     * @return Handler
     */
    public final Handler getHandler()
    {
        return mSmHandler;
    }
    
    /**
     * 检测消息队列中是否存在某一消息
     * @param what - 消息类型
     * @return boolean
     */
    protected final boolean hasMessages(int what)
    {
        return mSmHandler.hasMessages(what);
    }
    
    /**
     * 获得消息
     * @param  what - 消息id
     * @param  obj  - 消息附带参数
     * @return Message
     */
    protected final Message obtainMessage(int what, Object obj)
    {
        // The message targets this machine's handler, so it can be sent with sendMessage or
        // sendToTarget.
        return Message.obtain(mSmHandler, what, obj);
    }
    
    /**
     * 删除消息队列指定类型的消息
     * @param what - 消息id
     */
    protected final void removeMessages(int what)
    {
        mSmHandler.removeMessages(what);
    }
    
    /**
     * 发送消息
     * @param what - 消息id
     */
    protected final void sendMessage(int what)
    {
        Message msg = Message.obtain(mSmHandler, what);
        mSmHandler.sendMessage(msg);
    }
    
    /**
     * 发送消息
     * @param msg - 消息
     */
    protected final void sendMessage(Message msg)
    {
        mSmHandler.sendMessage(msg);
    }
    
    /**
     * 延时发送消息
     * @param  what  - 消息类型
     * @param  delay - 延时时间，毫秒
     */
    protected final void sendMessageDelayed(int what, long delay)
    {
        Message msg = Message.obtain(mSmHandler, what);
        mSmHandler.sendMessageDelayed(msg, delay);
    }
    
    /**
     * 延时发送消息
     * @param  msg  - 消息
     * @param  delay - 延时时间，毫秒
     */
    protected final void sendMessageDelayed(Message msg, long delay)
    {
        mSmHandler.sendMessageDelayed(msg, delay);
    }
    
    /**
     * 设置公共状态,使用该函数前必须调用{@link StateMachine#createHandler(Looper)}
     * @param state - 公共状态
     */
    protected final void setCommonState(IState state)
    {
        // Only stores the state; enter is called later by start.
        mCommonState = state;
    }

    /**
     * 设置初始状态,使用该函数首先必须调用
     * {@link StateMachine#createHandler(Looper)}
     * @param state - 初始状态
     */
    protected final void setInitialState(IState state)
    {
        // Only stores the state without calling enter; start enters it. Calling transitionTo
        // instead would enter it at once.
        mCurState = state;
    }
}
