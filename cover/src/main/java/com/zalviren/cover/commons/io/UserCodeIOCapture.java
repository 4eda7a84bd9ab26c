package com.zalviren.cover.commons.io;

import com.zalviren.fuzztest.shared.proxy.UserCodeIOCaptureHandle;

import java.util.Collection;

/**
 * Módulo de interface para instanciar a gravação de entrada/saída de
 * código arbitrário, chamado de funções arbitrárias que podem ou não
 * desejar escrever na saída padrão.
 * <p>
 * Qualquer operação de entrada/saída de código de usuário destina-se apenas a ser registrada
 * como informação, sem interferir no comportamento do programa em geral.
 */
public interface UserCodeIOCapture extends UserCodeIOCaptureHandle {

  /**
   * Consulte o conteúdo de qualquer linha em stdout enquanto a captura está aberta.
   *
   * @return uma coleção de linhas coletadas no stdout,
   *     {@code coleção vazia} se nada foi escrito.
   */
  Collection<String> getStdOutLines();

  /**
   * Consulte o conteúdo de qualquer linha em stderr enquanto a captura está aberta.
   *
   * @return uma coleção de linhas coletadas no stderr,
   *     {@code coleção vazia} se nada foi escrito.
   */
  Collection<String> getStdErrLines();

  /**
   * Consulte o conteúdo de qualquer linha em stdout enquanto a captura está aberta.
   *
   * @return a captura stdout como uma String única
   */
  String getStdOut();

  /**
   * Consulte o conteúdo de qualquer linha em stderr enquanto a captura está aberta.
   *
   * @return a captura stderr como uma String única
   */
  String getStdErr();

  /**
   * Capture stdout and stderr lines, labelled by stream.
   *
   * @return an IO capturing helper.
   */
  static UserCodeIOCapture writeToDebugOnClose() {
    return new DumpOutputToLogs();
  }

  /**
   * Captura apenas a saída, guardando as linhas sem escrevê-las em outro lugar.
   *
   * @return um auxiliar de captura de IO.
   */
  static UserCodeIOCapture captureOnly() {
    return new OnlyCaptureOutput();
  }
}
