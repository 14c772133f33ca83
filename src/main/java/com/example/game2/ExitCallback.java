package com.example.game2;

/**
 * 退出确认监听器
 * 实现退出流程中的结果处理
 */
final class ExitCallback implements cn.telvebex.gamebilling.flow.ActionListener {

    /** 引用主游戏应用类，用于退出回调 */
    final GameMIDlet midlet;


    /**
     * 构造函数，接收游戏应用实例
     * @param midlet 主游戏应用实例
     */
    ExitCallback(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * 退出确认回调方法
     */
    @Override
    public final void onConfirm() {
        // Confirming exit finishes the game, while the cancel callback does nothing and play
        // continues.
        midlet.finish(); // 调用主游戏退出方法
    }

    /**
     * 退出取消回调方法
     */
    @Override
    public final void onCancel() {
        // 空实现，保持游戏继续运行
    }
}
